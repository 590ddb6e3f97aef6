/*
 * Immutable geofence: a circle of the given radius around latitude and longitude, named by
 * identifier, as GeofenceDao builds it from a stored row.
 */
package com.dorbefen.locationmanager.geofence;

// A geofence as stored in LocationDatabase's geofences table.
public class TSGeofence {
    public final String identifier;
    public final double latitude;
    public final double longitude;
    public final float radius;

    public TSGeofence(String identifier, double latitude, double longitude, float radius) {
        this.identifier = identifier;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }
}
