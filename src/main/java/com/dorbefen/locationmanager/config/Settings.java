/*
 * Keeps the location manager's configuration in public static fields, backed by the
 * SharedPreferences `prefs` and described by the SettingEntry registry `settings`. loadFromJson
 * walks the registry and, for each writable key found in the incoming JSON, runs parseSetting,
 * passes the result through resolveDefault (an optional converter method found by reflection),
 * assigns the same-named static field with setFieldByName, and stages the raw value with
 * writeSetting for one batched apply. persistAll fills missing or non-persistent keys with
 * defaults, while toJson and readValue read stored values back for logging. verifyPackageSignature
 * compares a digest of the package name with a manifest meta-data value and sends any mismatch
 * through reportFailure as an EventBus event. All of this is process-wide static state, and
 * `prefs` must be non-null before any method that reads or edits it runs.
 */
package com.dorbefen.locationmanager.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so every caller in the process shares one copy of the fields and of the
 * registry below.
 */
public class Settings {

    public static final String DEFAULT_ADDRESS = "";
    public static final String DEFAULT_TAG = Application.b("");
    public static final String DEFAULT_SECRET = Application.b("");
    public static final String DEFAULT_LABEL = "";
    public static final String DEFAULT_SOURCE = "";
    public static final String DEFAULT_KEY = Application.b("");
    public static final String DEFAULT_ENDPOINT = "";
    public static final String DEFAULT_VERSION = Application.b("");
    private static final String lookupKey = Application.b("");
    public static final String DEFAULT_CIPHER = Application.b("");
    public static final String NO_HEADER = "";
    public static final String NO_FOOTER = "";
    public static final boolean DEBUG_MODE = false;
    public static final boolean OVERRIDE_ONLY = false;
    public static final boolean PERSIST = true;
    public static final int DEFAULT_ZERO = 0;
    public static final float FULL_PERCENT = 100.0f;
    public static final long SECOND_MS = 1000;
    public static final long TEN_SECONDS_MS = SECOND_MS * 10;
    public static final long TICK_MS = 1000;
    public static final boolean HEADLESS = false;
    public static final int UNSET_INT = -1;
    public static final int NOT_SET = -1;
    public static final Float FULL_SCALE = 100.0f;
    public static final boolean ALWAYS_ON = true;
    public static final boolean DISABLED = false;
    public static final long NO_TIME = 0;
    public static final int THRESHOLD_LOW = 25;
    public static final long FIVE_SECONDS = 5;
    public static final boolean TEST_MODE = false;
    public static final boolean FLAG_ENABLED_DEFAULT = true;
    public static final int THRESHOLD_HIGH = 75;
    public static final int LOG_LEVEL_ON = 1;
    public static final long TIMEOUT_MS = 10000;
    public static final boolean QUIET = false;
    public static final boolean ENABLE_DEBUG = false;
    public static final int ZERO_LEVEL = 0;
    public static final int UNSET_ID = -1;
    public static final String PREFIX = Application.b("");
    public static final boolean disableChecks = false;
    public static final String SCHEME = Application.b("");
    public static final String PATH = Application.b("");

    public static final Float DEFAULT_DISTANCE = 10.0f;
    public static final Integer DEFAULT_INTERVAL = 60;
    public static final Float DEFAULT_SCALE = 1.0f;
    public static final Integer DEFAULT_LIMIT = 25;
    public static final Boolean DEFAULT_FLAG = false;
    public static final Integer DEFAULT_TIMEOUT = 60000;
    public static final Integer DEFAULT_OFFSET = 0;
    public static final Integer DEFAULT_COUNT = 0;
    public static final int DEFAULT_RETRY = 3;
    public static final String NO_FILTER = null;
    public static final int MAX_RETRY_COUNT = 5;

    /**
     * Boxed flag; isVerbose unboxes it, so it must not be set to null.
     */
    public static Boolean verbose = false;

    /**
     * Registry walked in index order by loadFromJson, toJson and persistAll. Each entry's key must
     * equal the name of a static field declared here, or setFieldByName only logs the miss and the
     * field keeps its old value.
     */
    public static ArrayList<SettingEntry> settings = new ArrayList<>();

    /**
     * Pushed into TSLog at the end of every loadFromJson through getLogLevel, together with
     * maxHistory.
     */
    public static Integer logLevel = 5;
    public static Integer maxHistory = 3;

    public static String sessionKey;
    public static String apiUrl;
    public static String primaryHost;
    public static String secondaryHost;
    public static String tertiaryHost;
    public static String deviceLabel;
    public static String serverUrl;
    public static String authToken;
    public static String licenseKey;
    public static String sourceName;
    public static String defaultTag;
    public static String overrideTag;
    public static String userAgent;
    public static String notificationTitle;
    public static String notificationText;

    public static Boolean loggingEnabled;
    public static Boolean hasConfig;
    public static Boolean enabledFlag;
    public static Boolean enabledOverride;
    public static Boolean notifyOnChange;
    public static Boolean useGps;
    public static Boolean useNetwork;
    public static Boolean usePassive;
    public static Boolean allowBackground;
    public static Boolean allowForeground;
    public static Boolean allowDoze;
    public static Boolean batchMode;
    public static Boolean restartRequired;
    public static Boolean locationsEnabled;
    public static Boolean motionDetection;
    public static Boolean cacheEnabled;
    public static Boolean oreoOrLater;
    public static Boolean syncEnabled;
    public static Boolean forceReload;
    public static Boolean strictMode;
    public static Boolean notificationEnabled;

    public static Integer accuracyLevel;
    public static Integer priority;
    public static Integer sampleSize;
    public static Integer activityType;
    public static Integer heartbeatInterval;
    public static Integer minSpeed;
    public static Integer stationaryTimeout;
    public static Integer maxRecords;
    public static Integer errorCount;
    public static Integer retryLimit;
    public static Integer maxAttempts;
    public static Integer timeoutSeconds;
    public static Integer notificationIcon;

    public static Float distanceFilter;
    public static Float scaleFactor;
    public static Float multiplier;
    public static Float batteryThreshold;

    public static Long startTime;
    public static Long endTime;
    public static Long deadline;
    public static Long lastLocationTime;
    public static Long timestamp;
    public static Long lastSyncTime;

    public static JSONArray geofences;
    public static JSONObject defaultConfig;
    public static JSONObject overrideConfig;
    public static JSONObject remoteConfig;

    public static ArrayList<Integer> eventTypes;
    /**
     * Cleared at the start of every loadFromJson and then filled with each writable key present in
     * that JSON. A key is added before it is parsed, so it is listed even when its value falls
     * back to the default.
     */
    public static ArrayList<String> changedKeys = new ArrayList<>();

    /**
     * Read by isEnabledUnlocked. prepared, fallbackMode and hasMetadata below decide together
     * whether applyConfiguration calls persistAll.
     */
    private static boolean locked = false;
    /**
     * Becomes true only through markPrepared, which verifyPackageSignature calls once a
     * MessageDigest has been obtained.
     */
    private static boolean prepared = false;
    private static boolean fallbackMode = false;
    private static boolean pendingApply = false;
    private static boolean hasMetadata = false;
    /**
     * Set from isDebuggable at the start of verifyPackageSignature; when true, reportFailure
     * replaces the title and message it was given.
     */
    private static boolean debugMasked = false;
    private static boolean applied = false;

    /**
     * Single backing store for every typed read and write in this class.
     */
    private static SharedPreferences prefs;

    /**
     * Getters that return a primitive unbox a boxed field, so calling one while its field is still
     * null throws NullPointerException, for example getPriority before priority is assigned.
     */
    private static String getPrimaryHost()          { return primaryHost; }
    /**
     * An empty host is reported as null, so callers can test for null alone; a null field throws
     * here instead.
     */
    private static String getSecondaryHost()        { return secondaryHost.isEmpty() ? null : secondaryHost; }
    private static String getTertiaryHost()         { return tertiaryHost.isEmpty() ? null : tertiaryHost; }
    private static boolean isLocked()               { return locked; }
    /**
     * True only when the flag is on and the lock is off; a null enabledFlag throws when it is
     * unboxed.
     */
    private static boolean isEnabledUnlocked()      { return enabledFlag && !locked; }
    private static Integer getAccuracyLevel()       { return accuracyLevel; }
    private static boolean isBatchMode()            { return batchMode; }
    private static int getPriority()                { return priority; }
    private static Integer getSampleSize()          { return sampleSize; }
    private static int getActivityType()            { return activityType; }
    private static boolean isLocationsEnabled()     { return locationsEnabled; }
    private static boolean isCacheEnabled()         { return cacheEnabled; }
    private static long getDeadline()               { return deadline; }
    private static long getLastLocationTime()       { return lastLocationTime; }
    private static long getStartTime()              { return startTime; }
    private static long getEndTime()                { return endTime; }
    private static Integer getMinSpeed()            { return minSpeed; }
    private static Integer getStationaryTimeout()   { return stationaryTimeout; }
    private static boolean isNotifyOnChange()       { return notifyOnChange; }
    private static boolean isUseGps()               { return useGps; }
    private static boolean isUseNetwork()           { return useNetwork; }
    private static boolean isUsePassive()           { return usePassive; }
    private static boolean isAllowBackground()      { return allowBackground; }
    private static boolean isAllowForeground()      { return allowForeground; }
    private static boolean isAllowDoze()            { return allowDoze; }
    private static Integer getMaxRecords()          { return maxRecords; }
    private static Integer getErrorCount()          { return errorCount; }
    private static ArrayList<Integer> getEventTypes() { return eventTypes; }
    private static JSONArray getGeofences()         { return geofences; }
    private static Integer getRetryLimit()          { return retryLimit; }
    private static String getServerUrl()            { return serverUrl; }
    private static String getApiUrl()               { return apiUrl; }
    private static String getSourceName()           { return sourceName; }
    private static String getDefaultTag()           { return defaultTag; }
    private static String getUserAgent()            { return userAgent; }
    private static Integer getMaxAttempts()         { return maxAttempts; }
    private static Integer getTimeoutSeconds()      { return timeoutSeconds; }
    private static String getNotificationTitle()    { return notificationTitle; }
    private static String getNotificationText()     { return notificationText; }
    private static Integer getNotificationIcon()    { return notificationIcon; }
    private static String getSessionKey()           { return sessionKey; }
    private static JSONObject getDefaultConfig()    { return defaultConfig; }
    private static JSONObject getOverrideConfig()   { return overrideConfig; }
    private static JSONObject getRemoteConfig()     { return remoteConfig; }
    private static Float getDistanceFilter()        { return distanceFilter; }
    private static float getMultiplier()            { return multiplier; }
    private static float getBatteryThreshold()      { return batteryThreshold; }
    private static String getAuthToken()            { return authToken; }
    private static float getScaleFactor()           { return scaleFactor; }
    private static int getLogLevel()                { return logLevel; }
    private static int getMaxHistory()              { return maxHistory; }
    private static long getLastSyncTime()           { return lastSyncTime; }
    private static long getTimestamp()              { return timestamp; }
    private static Integer getHeartbeatInterval()   { return heartbeatInterval; }
    private static boolean isLoggingEnabled()       { return loggingEnabled; }
    private static boolean isSyncEnabled()          { return syncEnabled; }
    private static boolean isForceReload()          { return forceReload; }
    private static boolean hasConfig()              { return hasConfig; }
    private static boolean isVerbose()              { return verbose; }
    private static boolean isRestartRequired()      { return restartRequired; }
    private static boolean isMotionDetection()      { return motionDetection; }
    private static boolean isEnabledOverride()      { return enabledOverride; }
    private static boolean isNotificationEnabled()  { return notificationEnabled; }

    // Falls back to a default value when the stored one is not one of the two accepted values
    private static String getLicenseKey() {
        // Both comparisons ignore case. The replacement on the next lines is written back to the
        // static field, so later calls return it without warning again; prefs are left unchanged.
        if (!licenseKey.equalsIgnoreCase(Application.b(""))
                && !licenseKey.equalsIgnoreCase(Application.b(""))) {
            TSLog.logger.warn(TSLog.warn(Application.b("") + licenseKey));
            licenseKey = Application.b("");
        }
        return licenseKey;
    }

    private static boolean isAuthTokenDefault() {
        return authToken.equalsIgnoreCase(Application.b(""));
    }

    private static String getDeviceLabel() {
        // A null label yields a fixed fallback string, so callers never receive null from here.
        return deviceLabel != null ? deviceLabel : Application.b("");
    }

    private static String getEffectiveTag() {
        // An empty override falls back to defaultTag; a null overrideTag throws before that check
        // can run.
        return overrideTag.isEmpty() ? defaultTag : overrideTag;
    }

    private static Boolean hasChangedKey(String key) {
        // Reflects only the keys seen by the most recent loadFromJson, because that method clears
        // the list first.
        return changedKeys.contains(key);
    }

    private static boolean isStrictModeActive() {
        // maxAttempts is unboxed for the comparison, so a null value throws even when strictMode
        // is true.
        return strictMode && maxAttempts != 0;
    }

    private static void markPrepared() {
        prepared = true;
    }

    private static void placeholder() {}

    private static boolean isOreoOrLater() {
        // On API 26 or later the field is set to true and stays true. On older releases the stored
        // value is returned as it is, and a null value throws when it is unboxed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            oreoOrLater = true;
        }
        return oreoOrLater;
    }

    private static Integer mapErrorCode(Integer code) {
        // Folds several codes into a few results: -2, -1 and 0 give 100, 10 gives 102, 100 gives
        // 104, 1000 and 3000 give 105, and anything else, such as 500, gives 102. Switching on a
        // null Integer throws NullPointerException.
        switch (code) {
            case -2:
            case -1:
            case 0:
                return 100;
            case 10:
                return 102;
            case 100:
                return 104;
            case 1000:
            case 3000:
                return 105;
            default:
                return 102;
        }
    }

    public static void initialize(Context context) {
        // Only starts the license check; nothing in this class waits for its outcome.
        com.dorbefen.locationmanager.license.LicenseChecker.startCheck(context);
    }

    /**
     * Picks the typed SharedPreferences getter by entry.type: 0 string, 1 int, 2 float, 3 boolean,
     * 4 long, 5 JSON object, 6 JSON array. Any other type returns null.
     */
    private static Object readValue(SettingEntry entry) {
        Object value = null;
        try {
            switch (entry.type) {
                case 0: // string
                    value = prefs.getString(entry.key, entry.defaultValue != null ? entry.defaultValue.toString() : null);
                    break;
                case 1: // int
                    // Types 1 to 4 unbox the default when it is passed to the getter, so those
                    // entries need a non-null defaultValue, since a NullPointerException is not
                    // caught below.
                    value = prefs.getInt(entry.key, (Integer) entry.defaultValue);
                    break;
                case 2: // float
                    value = prefs.getFloat(entry.key, (Float) entry.defaultValue);
                    break;
                case 3: // boolean
                    value = prefs.getBoolean(entry.key, (Boolean) entry.defaultValue);
                    break;
                case 4: // long
                    value = prefs.getLong(entry.key, (Long) entry.defaultValue);
                    break;
                case 5: // JSONObject
                    try {
                        // JSON is stored as text. Unparseable text is logged and replaced by an
                        // empty object, so callers never receive null for this type. toString
                        // needs a non-null default.
                        value = new JSONObject(prefs.getString(entry.key, entry.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.b("") + entry.key));
                        value = new JSONObject();
                        e.printStackTrace();
                    }
                    break;
                case 6: // JSONArray
                    try {
                        value = new JSONArray(prefs.getString(entry.key, entry.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.b("") + entry.key));
                        value = new JSONArray();
                        e.printStackTrace();
                    }
                    break;
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.b("") + entry.key + Application.b("")));
            value = entry.defaultValue;
        }
        return value;
    }

    /**
     * A null input takes the entry's default first. If a converter name is set, the declared
     * method of that name on Settings whose parameter matches the type (String, Integer, Long or
     * Float) is called, and its result becomes the value.
     */
    private static Object resolveDefault(Object value, SettingEntry entry) {
        if (value == null) {
            value = entry.defaultValue;
        }
        if (entry.converter != null) {
            Method method = null;
            try {
                switch (entry.type) {
                    case 0: // string
                        method = Settings.class.getDeclaredMethod(entry.converter, String.class);
                        break;
                    case 1: // int
                        method = Settings.class.getDeclaredMethod(entry.converter, Integer.class);
                        break;
                    case 4: // long
                        method = Settings.class.getDeclaredMethod(entry.converter, Long.class);
                        break;
                    case 2: // float
                        method = Settings.class.getDeclaredMethod(entry.converter, Float.class);
                        break;
                }
                // Settings.class is passed as the receiver; for a static converter the receiver is
                // ignored.
                value = method != null ? method.invoke(Settings.class, value) : entry.defaultValue;
            } catch (NoSuchMethodException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                e.printStackTrace();
                value = null;
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                e.printStackTrace();
                value = null;
            } catch (InvocationTargetException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                e.printStackTrace();
                value = null;
            }
        }
        return value;
    }

    private static Object parseSetting(JSONObject json, SettingEntry entry) throws JSONException {
        // json.get throws JSONException when the key is absent, so callers check json.has first.
        Object value = json.get(entry.key);
        // A JSON null is stored as JSONObject.NULL, which reports itself equal to null, so an
        // explicit null yields the default.
        if (value.equals(null)) {
            return entry.defaultValue;
        }
        try {
            // Only numeric and boolean types are re-read with typed getters, which also accept
            // numeric strings: "12" for an int gives 12. Strings and JSON values keep the raw
            // object from get.
            switch (entry.type) {
                case 1: // int
                    value = json.getInt(entry.key);
                    break;
                case 2: // float
                    // JSON numbers are read as double and narrowed to float, so precision beyond
                    // float range is lost.
                    value = (float) json.getDouble(entry.key);
                    break;
                case 3: // boolean
                    value = json.getBoolean(entry.key);
                    break;
                case 4: // long
                    value = json.getLong(entry.key);
                    break;
            }
        } catch (NumberFormatException | JSONException e) {
            TSLog.logger.warn(TSLog.warn(Application.b("") + entry.key + Application.b("") + value + Application.b("") + entry.defaultValue + Application.b("")));
            return entry.defaultValue;
        }
        // Enforces only a lower bound, and only for int, float and long. With minValue 10 and an
        // input of 5 the result is 10, after a warning; there is no upper bound.
        if (entry.minValue != null) {
            Object minValue = null;
            switch (entry.type) {
                case 1: // int
                    if ((Integer) value < (Integer) entry.minValue) minValue = entry.minValue;
                    break;
                case 2: // float
                    if ((Float) value < (Float) entry.minValue) minValue = entry.minValue;
                    break;
                case 4: // long
                    if ((Long) value < (Long) entry.minValue) minValue = entry.minValue;
                    break;
            }
            if (minValue != null) {
                TSLog.logger.warn(TSLog.warn(Application.b("") + entry.key + Application.b("") + value + Application.b("") + minValue));
                value = minValue;
            }
        }
        return value;
    }

    private static void writeSetting(Object value, SettingEntry entry, SharedPreferences.Editor editor) {
        // Casts rely on the value already matching entry.type; a mismatch throws
        // ClassCastException, which no caller catches.
        switch (entry.type) {
            case 0: // string
                // In SharedPreferences, putString with null acts like removing the key, so a null
                // string leaves the key unset rather than storing text.
                editor.putString(entry.key, value != null ? value.toString() : null);
                break;
            case 1: // int
                editor.putInt(entry.key, (Integer) value);
                break;
            case 4: // long
                editor.putLong(entry.key, (Long) value);
                break;
            case 3: // boolean
                editor.putBoolean(entry.key, (Boolean) value);
                break;
            case 2: // float
                editor.putFloat(entry.key, (Float) value);
                break;
            // JSON values are stored as their text form, which readValue parses back for types 5
            // and 6.
            case 5: // JSONObject
                editor.putString(entry.key, value.toString());
                break;
            case 6: // JSONArray
                editor.putString(entry.key, value.toString());
                break;
        }
    }

    private static void setFieldByName(Object value, SettingEntry entry) {
        try {
            // Looks up the static field whose name equals the key. For a static field the first
            // argument of set is ignored, and the value must be assignable to the field's type.
            Field field = Settings.class.getDeclaredField(entry.key);
            field.set(field, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.b("") + entry.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.b("") + entry.key));
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the computed digest matches the manifest value. Each failure path
     * calls reportFailure before returning false.
     */
    private static boolean verifyPackageSignature(Context context) {
        // Must run before any reportFailure call so that the debuggable check can take effect on
        // the messages.
        debugMasked = isDebuggable(context);
        String packageName = context.getPackageName();
        String expectedHash = readMetadataKey(context);

        // No meta-data value means nothing to compare against, so this counts as a failure.
        if (expectedHash == null) {
            reportFailure(
                Application.b(""),
                Application.b("")
            );
            return false;
        }

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(Application.b(""));
        } catch (Exception e) {
            reportFailure(Application.b(""), packageName);
            return false;
        }

        // Reached only after a digest algorithm is available; applyConfiguration later reads the
        // prepared flag.
        markPrepared();

        try {
            // The input is the package name followed by two fixed strings, encoded with a named
            // charset; an unsupported charset lands in the catch below.
            byte[] hash = digest.digest(
                (packageName + Application.b("") + Application.b(""))
                    .getBytes(Application.b(""))
            );
            // The format width is twice the byte count, so a 32-byte digest gives a 64-character
            // field. BigInteger with signum 1 treats the bytes as a positive number.
            String computed = String.format(
                Application.b("") + (hash.length * 2) + Application.b(""),
                new BigInteger(1, hash)
            );
            // Compared case-insensitively, so upper- and lower-case letters in the manifest value
            // both match.
            if (computed.equalsIgnoreCase(expectedHash)) {
                return true;
            }
        } catch (Exception e) {
            // Encoding or formatting errors are only logged, then fall through to the same failure
            // report as a mismatch.
            TSLog.logger.error(TSLog.error(Application.b("")));
        }

        reportFailure(Application.b(""), packageName);
        return false;
    }

    /**
     * Only entries that are not read-only and whose key appears in the JSON are touched; every
     * other field and stored value stays as it was.
     */
    private static void loadFromJson(JSONObject json) {
        changedKeys.clear();
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < settings.size(); i++) {
            SettingEntry entry = settings.get(i);
            if (!entry.readOnly && json.has(entry.key)) {
                try {
                    changedKeys.add(entry.key);
                    Object value = parseSetting(json, entry);
                    // The field gets the converted value, but writeSetting stores the unconverted
                    // parsed value, so prefs hold the value from before conversion.
                    setFieldByName(resolveDefault(value, entry), entry);
                    writeSetting(value, entry, editor);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs after the loop so that TSLog sees the levels from this load.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxHistory());
        // One asynchronous apply commits every staged key together. applied becomes true even when
        // some entries fell back to defaults.
        editor.apply();
        applied = true;
    }

    private static void logConfiguration() {
        StringBuffer sb = new StringBuffer(4096);
        sb.append(TSLog.header(Application.b("")));
        try {
            // Indents with two spaces; a JSONException leaves only the header and trailer in the
            // log.
            sb.append(toJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sb.append(Application.b(""));
        TSLog.logger.info(sb.toString());
    }

    /**
     * Includes only keys already present in prefs, so settings never written are left out rather
     * than shown with their defaults.
     */
    private static JSONObject toJson() {
        JSONObject json = new JSONObject();
        for (int i = 0; i < settings.size(); i++) {
            SettingEntry entry = settings.get(i);
            if (prefs.contains(entry.key)) {
                Object value = readValue(entry);
                switch (entry.type) {
                    case 2: // float
                        // Floats pass through their text form, so 0.1f appears as 0.1 and not as
                        // the 0.10000000149011612 that direct widening would give.
                        value = Double.valueOf(value.toString());
                        break;
                }
                try {
                    json.put(entry.key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    TSLog.logger.error(TSLog.error(Application.b("") + entry.key + Application.b("")), e);
                }
            }
        }
        return json;
    }

    public static boolean isApplied() {
        return applied;
    }

    /**
     * With pendingApply set, only the signature check runs and its result is ignored. Otherwise,
     * on a non-debuggable build, persistAll runs unless all three flags are true. For example, in
     * a release build before markPrepared has run, prepared is false and the defaults are written.
     */
    private static void applyConfiguration(Context context) {
        if (pendingApply) {
            verifyPackageSignature(context);
        } else if (!isDebuggable(context) && (!prepared || !fallbackMode || !hasMetadata)) {
            persistAll();
        }
    }

    public static boolean hasPermissions(Context context) {
        return com.dorbefen.locationmanager.license.LicenseChecker.checkLicense(context);
    }

    private static void setLocked(boolean lock) {
        locked = lock;
    }

    private static void setScaleFactor(float factor) {
        scaleFactor = factor;
    }

    /**
     * Writes the defaults for keys that are missing or whose entry is not persistent; persistent
     * values already stored are left untouched.
     */
    private static void persistAll() {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < settings.size(); i++) {
            SettingEntry entry = settings.get(i);
            if (!prefs.contains(entry.key) || !entry.persistent) {
                // As in loadFromJson, the field gets the converted default while prefs get the raw
                // default.
                Object value = resolveDefault(entry.defaultValue, entry);
                setFieldByName(value, entry);
                writeSetting(entry.defaultValue, entry, editor);
            }
        }
        editor.apply();
    }

    private static Integer normalizeStatus(Integer code) {
        // Each case returns its own input, and so does default, so any non-null code comes back
        // unchanged; a null code throws.
        switch (code) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 0:
                return 0;
            case -1:
                return -1;
            case -2:
                return -2;
            default:
                return code;
        }
    }

    private static float computeScaledDistance(float value) {
        float rounded;
        // Non-positive input, or logging being enabled, returns the base scaleFactor with no
        // increment.
        if (value <= 0 || isLoggingEnabled()) {
            return scaleFactor;
        }
        // The multiply and divide by 5 cancel, so this rounds value/5 to the nearest integer with
        // halves going up. With value 12: 12/5 = 2.4, plus 0.5 = 2.9, floored gives 2. With value
        // 13: 2.6 + 0.5 = 3.1 gives 3.
        rounded = (float) (Math.floor(value / 5.0 + 0.5) * 5.0 / 5.0);
        if (rounded < 0) rounded = 0.0f;
        // With scaleFactor 1 and multiplier 0.5, a value of 12 gives 1 + 2 × 0.5 = 2.0. Both
        // fields are unboxed, so neither may be null.
        return scaleFactor + rounded * (scaleFactor * multiplier);
    }

    private static void setLocationsEnabled(Boolean enabled) {
        // Updates memory first, then stores the value under a fixed key with an asynchronous
        // apply. A null argument throws when putBoolean unboxes it, after the field has already
        // been set.
        SharedPreferences.Editor editor = prefs.edit();
        locationsEnabled = enabled;
        editor.putBoolean(Application.b(""), locationsEnabled);
        editor.apply();
    }

    private static void setAuthToken(String token) {
        authToken = token;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Application.b(""), authToken);
        editor.apply();
    }

    private static void setMotionDetection(boolean enabled) {
        motionDetection = enabled;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.b(""), motionDetection);
        editor.apply();
    }

    /**
     * Kept in memory only; unlike the setters around it, nothing is written to prefs, so the key
     * is lost when the process ends.
     */
    private static void setSessionKey(String key) {
        sessionKey = key;
    }

    private static void setLastSyncTime(long time) {
        lastSyncTime = time;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Application.b(""), lastSyncTime);
        editor.apply();
    }

    private static ArrayList<Integer> parseEventTypes(String value) {
        ArrayList<Integer> events = new ArrayList<>();
        // replaceAll and split take regular expressions, so the stripped characters and the
        // separator are matched as regex patterns.
        String stripped = value.replaceAll(Application.b(""), "");
        List<String> tokens = Arrays.asList(stripped.split(Application.b("")));
        // Tokens are compared case-insensitively and the first matching branch wins. Recognized
        // tokens map to 0, 1, 2, 8 or 7, and duplicates are added again. Unknown tokens are logged
        // and skipped, so the list can be shorter than the token count.
        for (String token : tokens) {
            if (token.equalsIgnoreCase(Application.b(""))) {
                events.add(Integer.valueOf(0));
            } else if (token.equalsIgnoreCase(Application.b(""))) {
                events.add(Integer.valueOf(1));
            } else if (token.equalsIgnoreCase(Application.b(""))) {
                events.add(Integer.valueOf(2));
            } else if (token.equalsIgnoreCase(Application.b(""))) {
                events.add(Integer.valueOf(8));
            } else if (token.equalsIgnoreCase(Application.b(""))) {
                events.add(Integer.valueOf(7));
            } else {
                TSLog.logger.warn(TSLog.error(Application.b("") + token));
            }
        }
        return events;
    }

    private static void setStationaryTimeout(Integer timeout) {
        // Memory only; this value is not written to prefs.
        stationaryTimeout = timeout;
    }

    private static void setRestartRequired(boolean required) {
        // The field is set before the asynchronous write, so readers in this process see the new
        // value at once.
        restartRequired = required;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.b(""), required);
        editor.apply();
    }

    private static void setDistanceFilter(Float distance) {
        // Unboxing distanceFilter in putFloat throws for a null argument, after the field has
        // already been assigned.
        distanceFilter = distance;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(Application.b(""), distanceFilter);
        editor.apply();
    }

    private static void reportFailure(String title, String message) {
        // On debuggable builds both texts are replaced with fixed strings before anything is
        // logged or posted.
        if (debugMasked) {
            title = Application.b("");
            message = Application.b("");
        }

        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(title));
        sb.append(TSLog.boxRow(message));
        // Writes the boxed message to Logcat at info level, then posts the same title and message
        // on the default EventBus so subscribers can react.
        Log.i(Application.b(""), sb.toString());
        EventBus.getDefault().post(new SettingsFailureEvent(title, message));
    }

    private static boolean checkPackageSignature(Context context) {
        // Only delegates; it has the same side effects on debugMasked, prepared and hasMetadata.
        return verifyPackageSignature(context);
    }

    private static boolean isDebuggable(Context context) {
        boolean debuggable = false;
        String packageName = context.getPackageName();
        try {
            // Reads a named static int constant of ApplicationInfo by reflection and tests that
            // bit in the app's flags. getInt ignores its argument for a static field.
            Field flagField = ApplicationInfo.class.getDeclaredField(Application.b(""));
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            debuggable = (ai.flags & flagField.getInt(flagField)) != 0;
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (PackageManager.NameNotFoundException e) {
            // Fall through
        }
        return debuggable;
    }

    private static String readMetadataKey(Context context) {
        String metadataValue;
        try {
            PackageManager pm = context.getPackageManager();
            // GET_META_DATA is needed for ai.metaData to be filled. metaData is null when the
            // manifest declares none, and only NameNotFoundException is caught here.
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metadataValue = ai.metaData.getString(Application.b(""));
            // hasMetadata is set only when the value is found and is never reset to false here; a
            // missing value returns null without changing the flag.
            if (metadataValue != null) {
                hasMetadata = true;
                return metadataValue;
            }
            return null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
