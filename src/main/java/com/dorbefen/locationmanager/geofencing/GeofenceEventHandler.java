/*
 * Processes one Play services geofencing event as soon as the object is constructed: it logs the
 * transition and plays a debug sound, adds odometer, motion state and values from a sticky
 * broadcast to the triggering location's extras, then posts a TSLocation on the EventBus and hands
 * it to persistLocation. For each triggering geofence found in GeofenceDao it also posts a
 * GeofenceEvent. Every persistence branch ends by scheduling BackgroundTaskManager to stop the
 * task with taskId one Settings.SECOND_MS later on the main looper. In the auto-sync case this
 * happens only once a sync callback fires.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.config.Settings;
import com.dorbefen.locationmanager.verification.PackageVerifier;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.database.GeofenceDao;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GeofenceEventHandler {
    public static String logPrefix = Application.decode("");

    private int taskId;
    private Context context;

    /**
     * Both fields are assigned before handleGeofenceEvent runs, because stopTaskAfter and
     * addLocationExtras read them; the whole event is handled synchronously inside the
     * constructor.
     */
    public GeofenceEventHandler(Context context, GeofencingEvent event, int taskId) {
        this.taskId = taskId;
        this.context = context;

        handleGeofenceEvent(event);
    }

    /**
     * Posting to the main looper's Handler lets the stop run after the delay no matter which
     * thread scheduled it.
     */
    private void stopTaskAfter(long delayMs) {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable stopRunnable = new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(logPrefix + Application.decode(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        };
        handler.postDelayed(stopRunnable, delayMs);
    }

    /**
     * Changes the given Location in place. A fresh Bundle is created when it has no extras, so the
     * final setExtras is needed to attach it.
     */
    private void addLocationExtras(Location loc) {
        Bundle extras = loc.getExtras();
        TSConfig config = TSConfig.getInstance(context);
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(Application.decode(""), Application.decode(""));

        // Add odometer
        extras.putFloat(Application.decode(""), config.getOdometer());

        IntentFilter filter = new IntentFilter(Application.decode(""));
        // Registering a null receiver only returns the last sticky broadcast matching the filter,
        // without registering anything; it is null when no such broadcast exists.
        Intent stickyIntent = context.registerReceiver(null, filter);
        if (stickyIntent != null) {
            // The cast happens before dividing, so 50 over 100 gives 0.5 rather than 0. Each
            // missing extra defaults to -1.
            float ratio = (float) stickyIntent.getIntExtra(Application.decode(""), -1) / stickyIntent.getIntExtra(Application.decode(""), -1);
            extras.putFloat(Application.decode(""), ratio);

            int extraValue = stickyIntent.getIntExtra(Application.decode(""), -1);
            // True only for the values 2 and 5; a missing extra (-1) gives false.
            boolean matches = (extraValue == 2
                    || extraValue == 5);

            extras.putBoolean(Application.decode(""), matches);
        }

        loc.setExtras(extras);
    }

    /**
     * For a transition other than enter, exit or dwell, status keeps its initial value and the
     * debug event stays empty.
     */
    private void handleGeofenceEvent(GeofencingEvent event) {
        String status = Application.decode("");
        String geofenceDebugEvent = "";
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                geofenceDebugEvent = Application.decode("");
                status = Application.decode("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                geofenceDebugEvent = Application.decode("");
                status = Application.decode("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                geofenceDebugEvent = Application.decode("");
                status = Application.decode("");
                break;
            default :
                break;
        }

        // Play debug sound
        TSMediaPlayer.getInstance().debug(context, geofenceDebugEvent);

        // Log the triggering geofences.
        StringBuilder msgBuilder = new StringBuilder();
        msgBuilder.append(TSLog.header(Application.decode("") + status));
        // Adds one box row per triggering geofence request id.
        for (Geofence geofence : event.getTriggeringGeofences()) {
            msgBuilder.append(TSLog.boxRow(geofence.getRequestId()));
        }
        msgBuilder.append(Application.decode(""));

        TSLog.logger.info(msgBuilder.toString());

        Location location = event.getTriggeringLocation();

        // This must come before reading location.getExtras() below, because addLocationExtras
        // guarantees the Bundle is not null.
        addLocationExtras(location);

        TSConfig config          = TSConfig.getInstance(context);
        GeofenceDao dao             = GeofenceDao.getInstance(context);
        EventBus eventBus           = EventBus.getDefault();
        TSLocationManager tsLocationManager = TSLocationManager.getInstance(context);

        Bundle extras = location.getExtras();
        extras.putBoolean(Application.decode(""), config.getIsMoving());
        extras.putFloat(Application.decode(""), config.getOdometer());

        // This TSLocation carries the current location provider. It is posted first and then
        // persisted, so subscribers see it even when persistence is skipped.
        TSLocation triggeringLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity(), tsLocationManager.getCurrentLocationProvider());
        eventBus.post(triggeringLocation);
        persistLocation(triggeringLocation);

        for (Geofence geofence : event.getTriggeringGeofences()) {
            // Look for the TSGeofence in database.
            if (config.getMaxRecordsToPersist() != 0) {
                TSGeofence tsGeofence   = dao.getGeofence(geofence.getRequestId());
                // A request id unknown to the DAO is logged and skipped; the remaining geofences
                // are still processed.
                if (tsGeofence == null) {
                    TSLog.logger.error(Application.decode("") + geofence.getRequestId());
                    continue;
                }
                // A separate TSLocation without a provider is built for each geofence. Its
                // location then gets its own extras.
                TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity());
                GeofenceEvent geofenceEvent = new GeofenceEvent(event, tsGeofence, tsLocation);

                addLocationExtras(geofenceEvent.getLocation());
                eventBus.post(geofenceEvent);
            }
        }
    }

    /**
     * Takes the first path that applies: not persistable, an external PersistEvent subscriber,
     * local database storage, or nothing.
     */
    private void persistLocation(TSLocation tsLocation) {
        EventBus eventBus = EventBus.getDefault();

        TSConfig config = TSConfig.getInstance(context);
        if (!config.shouldPersist(tsLocation)) {
            stopTaskAfter(Settings.SECOND_MS);
        } else if (eventBus.hasSubscriberForEvent(PersistEvent.class)) {
            if (PackageVerifier.getInstance().isVerified(context)) {
                PersistEvent persistEvent = new PersistEvent(context, tsLocation, config.getParams());
                eventBus.post(persistEvent);
            } else {
                TSLog.logger.warn(TSLog.warn(Application.decode("")));
            }
            stopTaskAfter(Settings.SECOND_MS);
        } else if (config.getMaxDaysToPersist() != 0 && config.getPersist()) {
            if (BackgroundGeolocation.getLocationDAO(context).persist(tsLocation)) {
                if (TSConfig.getInstance(context).getAutoSync()) {
                    // The task stop waits until the sync reports failure or success.
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override
                        public void onFailure(String error) {
                            stopTaskAfter(Settings.SECOND_MS);
                        }

                        @Override
                        public void onSuccess(List<LocationModel> result) {
                            stopTaskAfter(Settings.SECOND_MS);
                        }
                    });
                } else {
                    stopTaskAfter(Settings.SECOND_MS);
                }
            } else {
                TSLog.logger.error(TSLog.error(Application.decode("") + tsLocation));
                stopTaskAfter(Settings.SECOND_MS);
            }
        } else {
            stopTaskAfter(Settings.SECOND_MS);
        }
    }
}
