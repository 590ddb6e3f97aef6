/*
 * Cancels JobScheduler jobs by id through one shared instance.
 */
package com.dorbefen.locationmanager.util;

import android.app.job.JobScheduler;
import android.content.Context;

import com.dorbefen.locationmanager.logger.TSLog;

public class BackgroundTaskManager {
    private static BackgroundTaskManager instance;

    public static synchronized BackgroundTaskManager getInstance() {
        if (instance == null) {
            instance = new BackgroundTaskManager();
        }
        return instance;
    }

    // Ends the background task (the scheduled job) of that id.
    public void stopBackgroundTask(Context context, int taskId) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Cancelling an id with no pending job does nothing; the id must match the one the job was
        // scheduled with, as TASK_ID does in GeofenceEventHandlerTest.
        scheduler.cancel(taskId);
        TSLog.logger.debug("Background task stopped: " + taskId);
    }
}
