/*
 * Runs a background job that fetches geofence notifications and blocks the worker thread until the
 * fetch reports back or 30 seconds pass. The callback's success flag becomes the job's result, and
 * stopping the job cancels any pending notification requests.
 */
package ai.cyrifen.sdk.core;

import ai.cyrifen.sdk.managers.RealmManager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Callback will tell the Worker's Result
public class CyrifenGeofenceNotificationsWorker extends Worker {

    private static final String WORKER_NAME = "CyrifenGeofenceNotificationsWorker";

    public CyrifenGeofenceNotificationsWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // The logger is initialized first because log returns without writing anything until it
        // is.
        CyrifenLogger.init(getApplicationContext());
        CyrifenLogger.log(CyrifenLogger.WORKMANAGER, WORKER_NAME + ".doWork()");

        RealmManager.init(getApplicationContext());

        // A one-element array lets the lambda set the result, and the result stays retry when the
        // callback does not arrive within the wait.
        final Result[] workerResult = {Result.retry()};

        // Initialize GeofenceNotificationManager
        GeofenceNotificationManager.init(getApplicationContext());

        // Fetch geofence notifications and wait for the callback
        CountDownLatch latch = new CountDownLatch(1);
        GeofenceNotificationManager.getInstance().fetchNotifications(success -> {
            workerResult[0] = success ? Result.success() : Result.failure();
            latch.countDown();
        });
        try {
            // The boolean from await is ignored, so after a timeout the method returns whatever
            // the callback has set so far, which is still retry if it has not run.
            latch.await(30000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            CyrifenLogger.log(CyrifenLogger.JSON_ERROR, WORKER_NAME + ".doWork(): " + e.getMessage());
        }
        // Return corresponding result before timeout of latch

        CyrifenLogger.log(CyrifenLogger.WORKMANAGER, WORKER_NAME + " - Work done, returning result[0]");
        return workerResult[0];
    }

    @Override
    public void onStopped() {
        GeofenceNotificationManager.init(getApplicationContext());
        GeofenceNotificationManager.cancelPendingRequests();
    }
}
