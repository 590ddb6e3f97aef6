package com.dorbefen.locationmanager.data;

// One location stored in LocationDatabase's locations table.
public class LocationModel {
    /**
     * Row id; LocationDao.destroy deletes by it.
     */
    public final long id;
    // The location's JSON form.
    public final String data;

    public LocationModel(long id, String data) {
        this.id = id;
        this.data = data;
    }
}
