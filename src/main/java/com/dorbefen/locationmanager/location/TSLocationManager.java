/*
 * Reports whether location services are on and whether the GPS and network providers are enabled.
 * The result is a small JSON object that TSLocation can carry. One instance per process holds the
 * application context.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.LocationManager;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

public class TSLocationManager {
    private static TSLocationManager instance;

    private final Context context;

    private TSLocationManager(Context context) {
        this.context = context;
    }

    public static synchronized TSLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new TSLocationManager(context.getApplicationContext());
        }
        return instance;
    }

    // The device's location-provider state: location services on, and which providers are enabled.
    public JSONObject getCurrentLocationProvider() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        JSONObject provider = new JSONObject();
        try {
            // Keys enabled, gps and network, each a boolean read at call time; nothing is cached,
            // so each call reflects the current settings.
            provider.put("enabled", locationManager.isLocationEnabled());
            provider.put("gps", locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
            provider.put("network", locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return provider;
    }
}
