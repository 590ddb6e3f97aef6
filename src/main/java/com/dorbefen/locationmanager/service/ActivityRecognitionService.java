package com.dorbefen.locationmanager.service;

import com.google.android.gms.location.DetectedActivity;

public class ActivityRecognitionService {
    // Nothing here requests activity updates, so the last detected activity stays unknown.
    private static final DetectedActivity lastActivity = new DetectedActivity(DetectedActivity.UNKNOWN, 0);

    /**
     * Always the same UNKNOWN activity with confidence 0.
     */
    public static DetectedActivity getLastActivity() {
        return lastActivity;
    }
}
