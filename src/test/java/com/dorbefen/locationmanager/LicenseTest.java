/*
 * Robolectric tests of the licence check in Settings. Without a key, initialize should log an
 * error containing the ╔ box rule from TSLog.header. It should also post a toast that appears only
 * after the main looper runs. hasPermissions should be false both with no key and with a wrong
 * key, and the wrong key should show up in the error log.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;


import com.dorbefen.locationmanager.config.Settings;
import com.dorbefen.tslocationmanager.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static boolean errorLogged(String text) {
        // Matches any ERROR-level entry containing the text in ShadowLog's record of
        // android.util.Log calls.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.type == Log.ERROR && log.msg.contains(text));
    }

    // The app's meta-data, under the key the library reads.
    static void putMetaData(Context context, String value) {
        // Replaces the whole meta-data bundle, so any earlier entries are gone and only this key
        // is set.
        Bundle metaData = new Bundle();
        metaData.putString(Application.decode(""), value);
        // Writes into Robolectric's package info, so the app's ApplicationInfo returns this
        // bundle.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    @Test
    public void initializeWithoutKeyReportsTheFailure() {
        Settings.initialize(context);

        assertTrue(errorLogged("╔"));
        // No toast yet: the report is posted to the main looper, not shown during initialize.
        assertNull(ShadowToast.getLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void noKeyAndWrongKeyHaveNoPermissions() {
        // Checked first with no meta-data set.
        assertFalse(Settings.hasPermissions(context));

        putMetaData(context, "not-a-licence-key");

        assertFalse(Settings.hasPermissions(context));
        assertTrue(errorLogged("not-a-licence-key"));
    }
}
