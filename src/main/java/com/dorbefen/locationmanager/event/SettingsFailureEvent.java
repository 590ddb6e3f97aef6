package com.dorbefen.locationmanager.event;

/**
 * Carries a settings failure as a title and a message for whatever shows or logs it.
 */
public class SettingsFailureEvent {
    public final String title;
    public final String message;

    public SettingsFailureEvent(String title, String message) {
        this.title = title;
        this.message = message;
    }
}
