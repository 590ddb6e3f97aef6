/*
 * Checks that enablePlugin records the plugin's event id in TSConfig under the name the library
 * reads. It also checks that isVerified stays false both with no meta-data and with a wrong value
 * in it.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;


import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.verification.PackageVerifier;
import com.dorbefen.tslocationmanager.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageVerifierTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void enabledPluginIsRegisteredButNotVerifiedWithoutItsSignature() {
        PackageVerifier verifier = PackageVerifier.getInstance();
        verifier.enablePlugin(context, PackageVerifier.pluginEventId);

        // TSConfig is the shared singleton, so this reads the same map enablePlugin wrote to.
        assertEquals(PackageVerifier.pluginEventId, TSConfig.getInstance(context).getPluginForEvent(Application.decode("")));
        assertFalse(verifier.isVerified(context));

        // Reuses LicenseTest's helper to put a value under the library's meta-data key.
        LicenseTest.putMetaData(context, "not-a-signature");
        assertFalse(verifier.isVerified(context));
    }
}
