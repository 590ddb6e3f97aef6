/*
 * Looks up geofences by identifier in LocationDatabase's geofences table through one process-wide
 * instance built on the application context.
 */
package com.dorbefen.locationmanager.data.database;

import android.content.Context;
import android.database.Cursor;

import com.dorbefen.locationmanager.geofence.TSGeofence;

public class GeofenceDao {
    private static GeofenceDao instance;

    private final Context context;

    private GeofenceDao(Context context) {
        this.context = context;
    }

    public static synchronized GeofenceDao getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceDao(context.getApplicationContext());
        }
        return instance;
    }

    // The stored geofence with that identifier, or null.
    public TSGeofence getGeofence(String identifier) {
        // The column order here fixes the indexes read below: 0 latitude, 1 longitude, 2 radius.
        String[] columns = {"latitude", "longitude", "radius"};
        // The identifier goes in as a bound argument, not into the SQL text, and
        // try-with-resources closes the cursor on every path, including the early return.
        try (Cursor cursor = LocationDatabase.getInstance(context).getReadableDatabase()
                .query(LocationDatabase.TABLE_GEOFENCES, columns, "identifier = ?", new String[]{identifier}, null, null, null)) {
            // No matching row gives null; if several rows match, only the first is read.
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new TSGeofence(identifier, cursor.getDouble(0), cursor.getDouble(1), cursor.getFloat(2));
        }
    }
}
