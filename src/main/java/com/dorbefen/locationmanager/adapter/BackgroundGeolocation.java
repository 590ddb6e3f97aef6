/*
 * Uploads the locations stored on the device to a server and reports the outcome. getInstance
 * keeps one object per process, built on the application context. sync reads the url and params
 * from TSConfig and loads every stored row through LocationDao. It posts them as one JSON body
 * from a single background thread and deletes exactly the rows it sent when the server answers
 * 2xx. TSSyncCallback gets the result on the main thread.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.database.LocationDao;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundGeolocation {
    private static BackgroundGeolocation instance;

    private final Context context;
    /**
     * One worker thread, so overlapping sync calls run one after another instead of reading and
     * deleting the same rows at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so callbacks posted here run on the main thread whatever thread
     * called sync.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    public static synchronized BackgroundGeolocation getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton does not hold on to the Activity
            // or Service that first asked for it.
            instance = new BackgroundGeolocation(context.getApplicationContext());
        }
        return instance;
    }

    public static LocationDao getLocationDAO(Context context) {
        return LocationDao.getInstance(context);
    }

    // Posts the stored locations, with the config's params, to the config's url off the main thread;
    // on success they are removed. The callback runs on the main thread.
    public void sync(TSSyncCallback callback) {
        executor.execute(() -> {
            TSConfig config = TSConfig.getInstance(context);
            String url = config.getUrl();
            if (url == null || url.isEmpty()) {
                mainHandler.post(() -> callback.onFailure("No url to sync to"));
                return;
            }
            LocationDao dao = getLocationDAO(context);
            // The rows are read once and only these are deleted later, so rows stored while the
            // request is in flight stay for the next sync.
            List<LocationModel> records = dao.all();
            try {
                // With no stored rows the array is empty and the POST is still sent.
                JSONArray locations = new JSONArray();
                for (LocationModel record : records) {
                    // Each row's data is its stored JSON text parsed back to an object; one row
                    // that is not valid JSON throws JSONException and fails the whole sync.
                    locations.put(new JSONObject(record.data));
                }
                // Copied through its text form, so adding the location key changes this body and
                // not the config's shared params object.
                JSONObject body = new JSONObject(config.getParams().toString());
                body.put("location", locations);

                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                connection.disconnect();
                // Any status outside 200 to 299, e.g. 404 or 500, reports failure and keeps the
                // rows stored.
                if (status < 200 || status >= 300) {
                    mainHandler.post(() -> callback.onFailure("HTTP status " + status));
                    return;
                }
                // Deleting only after a 2xx answer means an upload that fails loses no rows.
                dao.destroy(records);
                mainHandler.post(() -> callback.onSuccess(records));
            } catch (IOException | JSONException e) {
                // Network and JSON errors both end in onFailure with the exception's message, and
                // the rows stay stored.
                mainHandler.post(() -> callback.onFailure(e.getMessage()));
            }
        });
    }
}
