/*
 * Keeps a failure's type and message and shows them as a long toast when run.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

// Shows a failure to the user; posted to the main thread.
public class ErrorReporter implements Runnable {
    private final Context context;
    private final String type;
    private final String message;

    public ErrorReporter(Context context, String type, String message) {
        this.context = context;
        this.type = type;
        this.message = message;
    }

    @Override
    public void run() {
        // Example: type "Sync" with message "HTTP status 500" shows "Sync: HTTP status 500".
        Toast.makeText(context, type + ": " + message, Toast.LENGTH_LONG).show();
    }
}
