package com.dorbefen.locationmanager.event;

import android.location.Location;

import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;

/**
 * Bundles a Play Services geofencing event with the stored geofence it matched and the location it
 * produced, so they can be handed on as one object.
 */
public class GeofenceEvent {
    public final GeofencingEvent event;
    public final TSGeofence geofence;
    public final TSLocation location;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        this.event = event;
        this.geofence = geofence;
        this.location = location;
    }

    /**
     * Unwraps to the Android Location; a GeofenceEvent built with a null location throws
     * NullPointerException here.
     */
    public Location getLocation() {
        return location.getLocation();
    }
}
