/*
 * Wraps an Android Location together with the detected activity and an optional provider-state
 * object. It turns them into the JSON that LocationDao stores and that sync uploads. toJson builds
 * coords, timestamp, activity, provider and any location extras, and toString returns that JSON as
 * text.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

// A location with the device's activity and location-provider state at the time.
public class TSLocation {
    private final Location location;
    private final DetectedActivity activity;
    private final JSONObject provider;

    public TSLocation(Context context, Location location, DetectedActivity activity) {
        // Without provider state the provider field is null.
        this(context, location, activity, null);
    }

    public TSLocation(Context context, Location location, DetectedActivity activity, JSONObject provider) {
        this.location = location;
        this.activity = activity;
        this.provider = provider;
    }

    public Location getLocation() {
        return location;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            JSONObject coords = new JSONObject();
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            coords.put("accuracy", location.getAccuracy());
            coords.put("speed", location.getSpeed());
            coords.put("heading", location.getBearing());
            coords.put("altitude", location.getAltitude());
            json.put("coords", coords);
            // Milliseconds since the epoch, as Location.getTime gives it.
            json.put("timestamp", location.getTime());

            JSONObject activityJson = new JSONObject();
            // The activity type is DetectedActivity's integer code, not a name.
            activityJson.put("type", activity.getType());
            activityJson.put("confidence", activity.getConfidence());
            json.put("activity", activityJson);
            // JSONObject.put with a null value removes the key, so a location built without
            // provider state has no provider key at all.
            json.put("provider", provider);

            Bundle extras = location.getExtras();
            if (extras != null) {
                JSONObject extrasJson = new JSONObject();
                for (String key : extras.keySet()) {
                    // wrap turns bundle values into JSON-friendly forms; a value it cannot wrap
                    // becomes null, and put then leaves that key out.
                    extrasJson.put(key, JSONObject.wrap(extras.get(key)));
                }
                json.put("extras", extrasJson);
            }
        } catch (JSONException e) {
            // On a JSON error, e.g. a non-finite number, the keys put so far are kept and
            // returned; the error is only logged.
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return json;
    }

    @Override
    public String toString() {
        // This text is what LocationDao.persist stores as a row's data.
        return toJson().toString();
    }
}
