/*
 * Robolectric tests of GeofenceEventHandler. The test instance can register on the default
 * EventBus to collect the TSLocation and PersistEvent objects the handler posts. enterEvent builds
 * a GeofencingEvent from an intent carrying two ENTER geofences and a triggering location. The
 * first test checks that the handler posts the location and no PersistEvent, and that it cancels
 * the scheduled job only after the main looper runs. The second, with nothing registered, checks
 * that the handler's StringIndexOutOfBoundsException comes through LocationDao.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;


import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.data.database.LocationDao;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofencing.GeofenceEventHandler;
import com.dorbefen.locationmanager.location.TSLocation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeofenceEventHandlerTest {
    /**
     * Scheduled in the first test and passed to the handler, which should cancel the job with this
     * id.
     */
    private static final int TASK_ID = 7;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so these lists start empty in every test.
     */
    private final List<TSLocation> locations = new ArrayList<>();
    private final List<PersistEvent> persisted = new ArrayList<>();

    /**
     * EventBus calls these on the posting thread by default, so everything posted is in the lists
     * as soon as the constructor returns or throws.
     */
    @Subscribe
    public void onLocation(TSLocation location) {
        locations.add(location);
    }

    @Subscribe
    public void onPersist(PersistEvent event) {
        persisted.add(event);
    }

    /**
     * Unregistering after each test stops a finished test's instance from receiving the next
     * test's events.
     */
    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    // Play Services' part: the intent it delivers for a transition.
    static GeofencingEvent enterEvent(Location location) {
        // Each geofence goes in as marshalled Parcel bytes, the form fromIntent reads back from
        // the geofence-list extra.
        ArrayList<byte[]> geofences = new ArrayList<>();
        for (String id : new String[]{"home", "work"}) {
            // Both geofences are centred on the triggering location with a 100 metre radius, so
            // that location lies inside both.
            Geofence geofence = new Geofence.Builder()
                    .setRequestId(id)
                    .setCircularRegion(location.getLatitude(), location.getLongitude(), 100)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .build();
            Parcel parcel = Parcel.obtain();
            ((Parcelable) geofence).writeToParcel(parcel, 0);
            geofences.add(parcel.marshall());
            // marshall has already copied the bytes out, so the Parcel can go back to the pool.
            parcel.recycle();
        }
        Intent intent = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
        return GeofencingEvent.fromIntent(intent);
    }

    static Location berlin() {
        // Latitude 52.52 and longitude 13.405; time and accuracy are not set and keep Location's
        // defaults.
        Location location = new Location("gps");
        location.setLatitude(52.52);
        location.setLongitude(13.405);
        return location;
    }

    @Test
    public void transitionPostsLocationEndsTaskAndStopsAtDatabase() {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // One pending job with TASK_ID, counted before and after the looper runs to see the
        // handler cancel it.
        scheduler.schedule(new JobInfo.Builder(TASK_ID, new ComponentName(context, "GeofenceTask")).build());
        GeofencingEvent event = enterEvent(berlin());
        // Registered before the handler runs so its posts reach onLocation and onPersist.
        EventBus.getDefault().register(this);

        // The database's name is a hidden (empty) string: opening it fails in getDatabasePath.
        assertThrows(StringIndexOutOfBoundsException.class, () -> new GeofenceEventHandler(context, event, TASK_ID));

        // Exactly one location was posted before the exception, with the triggering coordinates
        // unchanged.
        assertEquals(1, locations.size());
        assertEquals(52.52, locations.get(0).getLocation().getLatitude(), 0);
        assertEquals(13.405, locations.get(0).getLocation().getLongitude(), 0);
        // A subscriber for PersistEvent is registered, yet the handler posts none.
        assertTrue(persisted.isEmpty());
        // Still pending right after construction: the cancel does not happen while the constructor
        // runs.
        assertEquals(1, scheduler.getAllPendingJobs().size());
        // Running main-looper tasks due within one second lets the delayed stop run, after which
        // no job remains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }

    @Test
    public void withoutPersistSubscriberLocationGoesToTheDatabase() {
        // No subscriber is registered in this test.
        GeofencingEvent event = enterEvent(berlin());

        StringIndexOutOfBoundsException e = assertThrows(StringIndexOutOfBoundsException.class,
                () -> new GeofenceEventHandler(context, event, TASK_ID));
        // The failure must pass through LocationDao, which shows the location goes to the database
        // when nothing is registered.
        assertTrue(Arrays.stream(e.getStackTrace()).anyMatch(frame -> frame.getClassName().equals(LocationDao.class.getName())));
    }
}
