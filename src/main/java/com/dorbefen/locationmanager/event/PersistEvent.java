package com.dorbefen.locationmanager.event;

import android.content.Context;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONObject;

// Hands a location to the app's subscriber to persist instead of the library's database.
public class PersistEvent {
    public final Context context;
    public final TSLocation location;
    public final JSONObject params;

    /**
     * Holds the given objects as they are; no field is copied or checked for null.
     */
    public PersistEvent(Context context, TSLocation location, JSONObject params) {
        this.context = context;
        this.location = location;
        this.params = params;
    }
}
