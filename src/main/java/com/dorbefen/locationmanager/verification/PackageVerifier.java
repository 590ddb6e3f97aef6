/*
 * Decides, as a lazily created singleton, whether a plugin feature is enabled. isVerified reads
 * the plugin event id from TSConfig, maps id 1 to a key, and compares a hex-formatted digest built
 * from that key and the package name with a string stored under the key in the app's manifest
 * meta-data. A true result is cached for the object's lifetime, while a false result is recomputed
 * on each call. When the check fails, a debuggable app is still treated as verified. enablePlugin
 * records the plugin in TSConfig and then runs the check.
 */
package com.dorbefen.locationmanager.verification;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;

public class PackageVerifier {
    private static PackageVerifier instance;

    private static final String signatureKey = Application.decode("");
    public static final int pluginEventId = 1;


    private static final String debugFlagName = Application.decode("");

    private static final String metaDataKey = Application.decode("");

    /**
     * Stays true once set; false results are re-evaluated on every call.
     */
    private Boolean verified = false;
    /**
     * Null means the debuggable flag has not been computed yet.
     */
    private Boolean debuggable = null;

    /**
     * The unsynchronized null check is repeated inside the synchronized createInstance before
     * creating the object.
     */
    public static PackageVerifier getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    private void logWarning(String name, String value) {
        TSLog.logger.warn(TSLog.error(name + Application.decode("") + value));
    }

    /**
     * Returns false when the meta-data value is missing, the digest algorithm is unavailable, the
     * formatting throws, or the values differ.
     */
    private boolean verifySignature(Context context, String pluginKey) {
        String name = context.getPackageName();
        String signature = readMetaData(context, pluginKey);

        if (signature == null) {
            logWarning(Application.decode("") + pluginKey, Application.decode("") + pluginKey + Application.decode(""));
            return false;
        }

        MessageDigest digest;
        try {
            digest = java.security.MessageDigest.getInstance(Application.decode(""));
        } catch (Exception e) {
            logWarning(Application.decode("") + pluginKey, name);
            return false;
        }
        try {
            // The package name is part of the hashed token, so the same meta-data value matches
            // only under one package name.
            String apiToken = pluginKey + Application.decode("") + name + Application.decode("") + Application.decode("");
            byte[] bytes = digest.digest(apiToken.getBytes(Application.decode("")));
            // Signum 1 keeps the number non-negative, so formatting it yields no minus sign.
            BigInteger bigInt = new BigInteger(1, bytes);

            // The width term is twice the digest length, for example 64 for a 32-byte digest.
            String msg = String.format(Application.decode("") + bytes.length * 2 + Application.decode(""), bigInt);
            String sig = signature.toString();
            // The comparison ignores case, so upper- and lower-case hex digits match.
            if (msg.equalsIgnoreCase(sig)) {
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.decode("")));
        }
        // Reached both on a mismatch and after an exception in the block above.
        logWarning(Application.decode("") + pluginKey, name);

        return false;
    }

    private static synchronized PackageVerifier createInstance() {
        if (instance == null) {
            instance = new PackageVerifier();
        }
        return instance;
    }
    /**
     * Returns null when the package is not found, the app has no meta-data bundle, or the key is
     * absent.
     */
    private String readMetaData(Context context, String key) {
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            // Apps without any meta-data have no bundle.
            if (bundle == null) {
                return null;
            }
            return bundle.getString(key);

        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private boolean isDebuggable(Context context) {
        // Computed once; later calls return the cached value.
        if (debuggable != null) { return debuggable; }

        String name = context.getPackageName();
        try {
            try {
                Field flagField = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                ApplicationInfo app = context.getPackageManager().getApplicationInfo(name, 0);
                int debugFlag = flagField.getInt(flagField);
                // True when any bit of the reflected flag value is set in the app's flags.
                debuggable = (0 != (app.flags & debugFlag));
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                // Reflection failures are logged and treated as not debuggable.
                debuggable = false;
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                debuggable = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            debuggable = false;
        }
        return debuggable;
    }

    /**
     * Only event id 1 is handled; any other value does nothing.
     */
    public void enablePlugin(Context context, int event) {
        switch (event) {
            case pluginEventId:
                TSConfig config = TSConfig.getInstance(context);
                config.setPluginForEvent(pluginEventId, Application.decode(""));
                // Called only to run the check and cache a positive result; the return value is
                // ignored.
                isVerified(context);
                break;
        }
    }

    public boolean isVerified(Context context) {
        if (verified) {
            return verified;
        }
        TSConfig config = TSConfig.getInstance(context);

        int eventId = config.getPluginForEvent(Application.decode(""));
        // A non-positive id skips the signature check, leaving only the debuggable fallback.
        if (eventId > 0) {
            String pluginKey = null;
            switch (eventId) {
                case pluginEventId:
                    pluginKey = Application.decode("");
                    break;
            }
            if (pluginKey != null) {
                verified = verifySignature(context, pluginKey);
            }
        }
        // The fallback runs only when verification has failed, and its positive result is cached
        // like a real match.
        if (!verified && isDebuggable(context)) {
            verified = true;
        }
        return verified;
    }
}
