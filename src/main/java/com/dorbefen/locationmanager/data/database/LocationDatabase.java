/*
 * Opens the app's single SQLite database through SQLiteOpenHelper, keeping one process-wide helper
 * that is built lazily from the application context. The framework calls onCreate for a new
 * database file, onUpgrade when the stored version is below DATABASE_VERSION, and onDowngrade when
 * it is above the requested version. Each callback runs SQL held in the static string fields.
 * onDowngrade reuses onCreate to rebuild both tables after its own statements.
 */
package com.dorbefen.locationmanager.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

public class LocationDatabase extends SQLiteOpenHelper {
    // If you change the database, you must increment the database version.
    private static final int DATABASE_VERSION = 4;

    public static final String TABLE_LOCATIONS = Application.b("");
    public static final String TABLE_GEOFENCES = Application.b("");

    private static final String SQL_CREATE_LOCATIONS = Application.b("");
    private static final String SQL_MIGRATE_FROM_V1 = Application.b("");
    private static final String SQL_DOWNGRADE_TO_V2 = Application.b("");
    private static final String SQL_DOWNGRADE_TO_V3 = Application.b("");
    private static final String SQL_CREATE_GEOFENCES = Application.b("");
    private static final String SQL_MIGRATE_FROM_V3 = Application.b("");
    private static final String SQL_MIGRATE_FROM_V2 = Application.b("");
    private static final String SQL_MIGRATE_FROM_V3_OPTIONAL = Application.b("");
    private static final String SQL_MIGRATE_FROM_V4 = Application.b("");

    /**
     * Volatile so a thread reading it without the lock in getInstance sees a fully built helper.
     */
    private static volatile LocationDatabase instance = null;

    private LocationDatabase(Context context) {
        super(context, Application.b(""), null, DATABASE_VERSION);
    }

    /**
     * The fast path reads without locking, so only callers that find no helper yet enter
     * createInstance.
     */
    public static LocationDatabase getInstance(Context context) {
        if (instance == null) {
            instance = createInstance(context.getApplicationContext());
        }
        return instance;
    }
    /**
     * Checks again under the class lock so two threads that both passed the first check still
     * build only one helper.
     */
    private synchronized static LocationDatabase createInstance(Context context) {
        if (instance == null) {
            instance = new LocationDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_LOCATIONS);
        db.execSQL(SQL_CREATE_GEOFENCES);
        TSLog.logger.debug(Application.b(""));
        TSLog.logger.debug(Application.b(""));
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 falls through to the version 2 statement before the tables are recreated.
        switch (newVersion) {
            case 1:
                db.execSQL(SQL_MIGRATE_FROM_V1);
            case 2:
                db.execSQL(SQL_DOWNGRADE_TO_V2);
                break;
            default:
                break;
        }
        // Runs after every downgrade, whatever the target; for example, target 1 runs the v1
        // statement, the v2 statement, then both create statements.
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(Application.b(""), Application.b("") + oldVersion + Application.b("") + newVersion);
        // Each case falls through so every later migration step is applied too.
        switch (oldVersion) {
            // Old version 2 runs the v2, v3 and optional v3 steps, and old version 3 runs only the
            // v3 steps.
            case 1:
                db.execSQL(SQL_MIGRATE_FROM_V1);
            case 2:
                try {
                    // A failure here is logged and ignored, so the upgrade still goes on to the v3
                    // steps.
                    db.execSQL(SQL_MIGRATE_FROM_V2);
                } catch (SQLiteException e) {
                    Log.i(Application.b(""), Application.b("") + e.getMessage());
                }
            case 3:
                // Unlike the steps wrapped in try blocks, a failure here propagates and stops the
                // upgrade.
                db.execSQL(SQL_MIGRATE_FROM_V3);
                try {
                    db.execSQL(SQL_MIGRATE_FROM_V3_OPTIONAL);
                } catch (SQLiteException e) {
                    Log.i(Application.b(""), Application.b("") + e.getMessage());
                }
                break;
            default:
                break;
        }
    }
}
