/*
 * Runs the library's steps one after another and prints each outcome instead of asserting. The
 * steps are the licence check and its toast, plugin verification, and a geofence event whose
 * handler is expected to stop at the database. A RuntimeException from the handler is caught and
 * printed with the first stack frame inside com.dorbefen, so the run completes either way.
 */
package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dorbefen.locationmanager.config.Settings;
import com.dorbefen.locationmanager.geofencing.GeofenceEventHandler;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.verification.PackageVerifier;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// The app's part, run by the README's example command: it calls the library's jobs and prints what came back.
@RunWith(RobolectricTestRunner.class)
public class LocationManagerExample {

    /**
     * Prints each location the handler posts as its JSON text, through TSLocation.toString.
     */
    @Subscribe
    public void onLocation(TSLocation location) {
        System.out.println("Geofence handler posted: " + location);
    }

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();

        Settings.initialize(context);
        // Runs the posted licence report so its toast exists before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Licence check shown to the user: " + ShadowToast.getTextOfLatestToast());
        System.out.println("Licensed: " + Settings.hasPermissions(context));

        PackageVerifier verifier = PackageVerifier.getInstance();
        // Registers the plugin for pluginEventId in TSConfig, as PackageVerifierTest checks.
        verifier.enablePlugin(context, PackageVerifier.pluginEventId);
        System.out.println("Plugin verified: " + verifier.isVerified(context));

        EventBus.getDefault().register(this);
        try {
            // Task id 1 is passed; no job with that id was scheduled in this run.
            new GeofenceEventHandler(context, GeofenceEventHandlerTest.enterEvent(GeofenceEventHandlerTest.berlin()), 1);
        } catch (RuntimeException e) {
            StackTraceElement where = Arrays.stream(e.getStackTrace())
                    .filter(frame -> frame.getClassName().startsWith("com.dorbefen")).findFirst().orElse(null);
            System.out.println("Geofence handler stopped at the database: " + e + " in " + where);
        }
        // Unregistered once the handler is done, so this instance does not stay on the shared
        // default bus.
        EventBus.getDefault().unregister(this);
    }
}
