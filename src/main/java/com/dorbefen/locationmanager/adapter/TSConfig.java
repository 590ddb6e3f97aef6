/*
 * Holds the plugin's settings as one process-wide object. Every value except the url and the
 * plugin registrations is a fixed field, so its getter returns the same value for the life of the
 * process. getUrl reads Settings.serverUrl on each call. setPluginForEvent and getPluginForEvent
 * keep a map from plugin name to event id.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.config.Settings;
import com.dorbefen.locationmanager.location.TSLocation;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TSConfig {
    private static TSConfig instance;

    /**
     * Keyed by plugin name, so a second registration of the same plugin replaces its event id.
     */
    private final Map<String, Integer> pluginEvents = new HashMap<>();

    private final float odometer = 0;
    private final boolean isMoving = false;
    // -1: no limit.
    private final int maxRecordsToPersist = -1;
    private final int maxDaysToPersist = -1;
    private final boolean persist = true;
    private final boolean autoSync = true;
    // Extra values sent with each sync.
    private final JSONObject params = new JSONObject();

    /**
     * The context is not used; the first call creates the only instance.
     */
    public static synchronized TSConfig getInstance(Context context) {
        if (instance == null) {
            instance = new TSConfig();
        }
        return instance;
    }

    public float getOdometer() {
        return odometer;
    }

    public boolean getIsMoving() {
        return isMoving;
    }

    public int getMaxRecordsToPersist() {
        return maxRecordsToPersist;
    }

    public int getMaxDaysToPersist() {
        return maxDaysToPersist;
    }

    public boolean getPersist() {
        return persist;
    }

    public boolean getAutoSync() {
        return autoSync;
    }

    public JSONObject getParams() {
        return params;
    }

    // The server that sync sends the stored locations to.
    public String getUrl() {
        return Settings.serverUrl;
    }

    /**
     * The location is not looked at; the answer is always the persist field.
     */
    public boolean shouldPersist(TSLocation location) {
        return persist;
    }

    public void setPluginForEvent(int event, String plugin) {
        pluginEvents.put(plugin, event);
    }

    // The event id the plugin is registered for, 0 when none is set.
    public int getPluginForEvent(String plugin) {
        Integer event = pluginEvents.get(plugin);
        // A name never passed to setPluginForEvent has no map entry and gives 0.
        return event != null ? event : 0;
    }
}
