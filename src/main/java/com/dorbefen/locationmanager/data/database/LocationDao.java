/*
 * Stores and removes locations in LocationDatabase's locations table. persist writes a location's
 * JSON text as one row. all reads every row back as a LocationModel, ordered by id. destroy
 * deletes a given list of rows by id. BackgroundGeolocation.sync calls all and then destroy with
 * the same list.
 */
package com.dorbefen.locationmanager.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;

import java.util.ArrayList;
import java.util.List;

public class LocationDao {
    private static LocationDao instance;

    private final Context context;

    private LocationDao(Context context) {
        this.context = context;
    }

    public static synchronized LocationDao getInstance(Context context) {
        if (instance == null) {
            instance = new LocationDao(context.getApplicationContext());
        }
        return instance;
    }

    private SQLiteDatabase database() {
        return LocationDatabase.getInstance(context).getWritableDatabase();
    }

    public boolean persist(TSLocation location) {
        ContentValues values = new ContentValues();
        values.put("data", location.toString());
        // insert returns -1 when the row could not be written, which becomes false here.
        return database().insert(LocationDatabase.TABLE_LOCATIONS, null, values) != -1;
    }

    public List<LocationModel> all() {
        List<LocationModel> records = new ArrayList<>();
        // Ordered by id; the list is never null, and an empty table gives an empty list.
        try (Cursor cursor = database().query(LocationDatabase.TABLE_LOCATIONS, new String[]{"id", "data"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                records.add(new LocationModel(cursor.getLong(0), cursor.getString(1)));
            }
        }
        return records;
    }

    public void destroy(List<LocationModel> records) {
        SQLiteDatabase db = database();
        // All deletes share one transaction, so they are committed together; if one throws,
        // endTransaction runs without setTransactionSuccessful and none are kept.
        db.beginTransaction();
        try {
            for (LocationModel record : records) {
                // A record whose id is no longer in the table deletes nothing and raises no error.
                db.delete(LocationDatabase.TABLE_LOCATIONS, "id = ?", new String[]{String.valueOf(record.id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
