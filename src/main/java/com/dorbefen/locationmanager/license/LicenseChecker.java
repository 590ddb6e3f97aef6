/*
 * Decides whether the host app may use the library by comparing a string stored in the app's
 * manifest metadata with a hash built at runtime. checkLicense runs validate and keeps the outcome
 * in three static flags. validate picks a label according to which of four classes can be loaded,
 * reads the metadata via readMetaData, hashes the label and package name through computeHash, and
 * compares the formatted result case-insensitively. Failures go through reportError, which logs a
 * boxed message and posts an ErrorReporter to the main thread. A debuggable build always passes
 * checkLicense, whatever the hash result.
 */
package com.dorbefen.locationmanager.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ErrorReporter;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;

public class LicenseChecker {

    private static Handler mainHandler;

    /**
     * Creates the handler on the first call and binds it to the main looper, so runnables posted
     * here run on the UI thread.
     */
    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private final static String encodedName1 = Application.decode("");
    private final static String encodedName2 = Application.decode("");
    private final static String encodedName3 = Application.decode("");
    private final static String encodedName4 = Application.decode("");
    private final static String encodedName5 = Application.decode("");
    private final static String encodedName6 = Application.decode("");
    private final static String encodedName7 = Application.decode("");
    private final static String encodedName8 = Application.decode("");
    private final static String encodedName9 = Application.decode("");
    private final static String encodedName10 = Application.decode("");
    private final static String encodedName11 = Application.decode("");
    private final static String encodedName12 = Application.decode("");
    private final static String encodedName13 = Application.decode("");
    private final static String encodedName14 = Application.decode("");
    private final static String encodedName15 = Application.decode("");

    /**
     * Set by markChecked at the start of validate and cleared again after a failed check on a
     * non-debuggable build. It stays true only after a success, or after any check on a debuggable
     * build.
     */
    private static boolean checkDone = false;
    /**
     * Set to true by readMetaData once the metadata key holds a string; nothing here sets it back
     * to false.
     */
    private static boolean metaDataFound = false;
    private static boolean verified = false;

    public static void startCheck(Context context) {
        checkLicense(context);
    }

    /**
     * Builds the log text as a header (type, separator, package name), then the message row, an
     * extra row only on debuggable builds, then a closing line. After logging at error level it
     * posts an ErrorReporter with the same type and message, so that part runs later on the UI
     * thread rather than inside this call.
     */
    private static void reportError(Context context, String type, String message) {
        StringBuffer sb = new StringBuffer();

        String packageName = context.getPackageName();
        sb.append(TSLog.header(type + Application.decode("") + packageName));
        sb.append(TSLog.boxRow(message));

        if (isDebuggable(context)) {
            sb.append(TSLog.boxRow(Application.decode("")));
        }

        sb.append(Application.decode(""));
        Log.e(Application.decode(""), sb.toString());

        ErrorReporter reporter = new ErrorReporter(context, type, message);
        getMainHandler().post(reporter);
    }

    /**
     * Class.forName also initialises the class when it is found.
     */
    private static boolean isClassPresent(String s) {
    	try {
	        Class.forName(s);
	        return true;
    	} catch(ClassNotFoundException e) {
    		return false;
    	}
    }

    private static boolean hasPrimaryClass() {
        return isClassPresent(Application.decode(""));
    }

    public static boolean checkLicense(Context context) {
        if (!checkDone) {
            verified = validate(context);
        }
        // A debuggable app passes even when validate failed. Otherwise all three flags must hold;
        // after a failed check on a release build checkDone is false again, so this returns false
        // and the next call validates anew.
        return isDebuggable(context) || (checkDone && verified && metaDataFound);
    }

    /**
     * Resolves a class and two methods by reflection and calls the String-argument method to get
     * an instance. It then passes the input's bytes, encoded with a decoded charset name, to the
     * byte-array method on that instance. Any exception is logged and yields null, which validate
     * treats as a mismatch.
     */
    private static byte[] computeHash(String hashInput) {
        try {
            Class<?> secretClass = Class.forName(Application.decode(""));
            Method getInstance = secretClass.getMethod(Application.decode(""), new Class[]{String.class});
            Method hashMethod = secretClass.getMethod(Application.decode(""), new Class[]{byte[].class});

            Object digest = getInstance.invoke(secretClass, Application.decode(""));
            return (byte[]) hashMethod.invoke(digest, new Object[]{hashInput.getBytes(Application.decode(""))});
        } catch (ClassNotFoundException ex) {
            Log.e(Application.decode(""), Application.decode("") + ex.getMessage());
        } catch (NoSuchMethodException ex) {
            Log.e(Application.decode(""), Application.decode("") + ex.getMessage());
        } catch (IllegalAccessException ex) {
            Log.e(Application.decode(""), Application.decode("") + ex.getMessage());
        } catch (InvocationTargetException ex) {
            Log.e(Application.decode(""), Application.decode("") + ex.getMessage());
        } catch (Exception ex) {
            Log.e(Application.decode(""), Application.decode("") + ex.getMessage());
        }
        return null;
    }

    private static boolean hasSecondaryClass() {
        return isClassPresent(Application.decode(""));
    }
    
    private static boolean isDebuggable(Context context) {
    	PackageManager pm = context.getPackageManager();
    	String packageName = context.getPackageName();
    	boolean isDebug = false;
    	
    	try {
    		ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
    		
    		// The flag constant is looked up by reflection on ApplicationInfo.
    		try {
    			Field flagField = ApplicationInfo.class.getDeclaredField(Application.decode(""));
    			int f = flagField.getInt(flagField);
    			// The value read from the field is used as a bit mask on the installed app's
    			// flags; a failed lookup is logged and leaves isDebug false.
    			isDebug = (0 != (info.flags & f));
    		} catch(NoSuchFieldException nx) {
    			TSLog.logger.error(TSLog.error(nx.getMessage()));
    		} catch(IllegalAccessException ix) {
                TSLog.logger.error(TSLog.error(ix.getMessage()));
    		}
    	} catch(PackageManager.NameNotFoundException nx) {}
    	return isDebug;
    }

    private static boolean hasTertiaryClass() {
    	return isClassPresent(Application.decode(""));
    }


    private static boolean validate(Context context) {

        String classType;

        // Branches are tried in a fixed order (primary, tertiary, secondary, quaternary) and the
        // first loadable class picks the label; with both primary and tertiary present, the
        // primary label is used. The final branch covers none being present.
        if (hasPrimaryClass()) {
            classType = Application.decode("");
        } else if(hasTertiaryClass()) {
            classType = Application.decode("");
        } else if(hasSecondaryClass()) {
            classType = Application.decode("");
        } else if(hasQuaternaryClass()) {
            classType = Application.decode("");
        } else {
            classType = Application.decode("");
        }

        String packageName   = context.getPackageName();
        String storedHash    = readMetaData(context);
        boolean isDebuggable = isDebuggable(context);

        // Marked before any outcome is known, so a debuggable build keeps checkDone true even
        // after failing and is not validated again.
        markChecked();

        if (storedHash == null) {
            reportError(
                context,
                Application.decode(""),
                Application.decode("")
            );

            // Release builds clear the flag so a later checkLicense call reads the metadata again.
            if (!isDebuggable) {
                checkDone = false;
            }

            return false;
        }

        try {
            // The stored value must match a hash of the class label, the package name and fixed
            // decoded pieces, so it depends on both the app's package and which classes are
            // loadable.
            String hashInput = classType + Application.decode("") +
                    packageName + Application.decode("") +
                Application.decode("");

            byte[] hash = computeHash(hashInput);
            if (hash != null) {
                // Signum 1 makes BigInteger read the bytes as a non-negative magnitude, so a first
                // byte of 0xFF still gives a positive number; the width term is twice the byte
                // count, for example 64 for a 32-byte digest.
                String expectStoredHash = String.format(Application.decode("") + hash.length * 2 + Application.decode(""), new BigInteger(1, hash));
                if (expectStoredHash.equalsIgnoreCase(storedHash)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            Log.e(Application.decode(""), TSLog.error(Application.decode("") + ex.getMessage()));
        }

        // Reached on a null hash, a mismatch or an exception; the stored value is appended to the
        // message.
        reportError(
            context,
            Application.decode(""),
            Application.decode("") + storedHash
        );

        if (!isDebuggable) {
            checkDone = false;
        }

        return false;

    }

    /**
     * Returns the string under the decoded key, or null when the bundle or key is absent or the
     * package lookup fails; a failed lookup is also reported through reportError.
     */
    private static String readMetaData(Context context) {
        ApplicationInfo ai = null;
        String s = null;
        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = ai.metaData;
            if ((meta != null) && ((s = meta.getString(Application.decode(""))) != null)) {
                metaDataFound = true;
            }
        } catch (PackageManager.NameNotFoundException ex) {
            reportError(
                context,
                Application.decode(""),
                ex.getMessage()
            );
        }
        return s;
    }

    private static boolean hasQuaternaryClass() {
        return isClassPresent(Application.decode(""));
    }

    private static void markChecked() {
        checkDone = true;
    }
}
