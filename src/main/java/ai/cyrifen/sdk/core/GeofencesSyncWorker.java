/*
 * Runs a geofence sync at most once a day under WorkManager. schedulePeriodicSync enqueues the
 * unique periodic job, and doWork initialises logging, Realm and GeofenceSyncManager before
 * starting a sync. The sync's outcome is only logged.
 */
package ai.cyrifen.sdk.core;

import ai.cyrifen.sdk.managers.RealmManager;

import android.content.Context;

import androidx.annotation.NonNull;
import app.completion.BooleanCompletionCallback;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public class GeofencesSyncWorker extends Worker {

    private static final String LOG_TAG = "GeofencesSyncWorker";
    /**
     * Unique work name; with ExistingPeriodicWorkPolicy.REPLACE, scheduling again cancels the
     * queued job and enqueues a new one under this name.
     */
    private static final String WORK_NAME = "ai.cyrifen.sdk.core.GeofencesSyncWorker";

    public GeofencesSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * The daily job runs only while the device is charging and on an unmetered network.
     * WorkManager.getInstance() without a context uses the default instance, which must already be
     * initialised.
     */
    static void schedulePeriodicSync() {
        Constraints constraints = new Constraints.Builder()
                .setRequiresCharging(true)
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .build();

        PeriodicWorkRequest periodicWork =
                new PeriodicWorkRequest.Builder(GeofencesSyncWorker.class, 1, TimeUnit.DAYS)
                        .setConstraints(constraints)
                        .build();

        WorkManager.getInstance().enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.REPLACE, periodicWork);

        CyrifenLogger.log("SDK_FLOW", "Planned geofence sync");
    }

    /**
     * Returns success as soon as syncGeofences returns. The callback's outcome only reaches the
     * log and does not change the Result, so WorkManager never retries a failed sync.
     */
    @NonNull
    @Override
    public Result doWork() {
        CyrifenLogger.init(this.getApplicationContext());
        CyrifenLogger.log("WORKMANAGER", LOG_TAG + ".doWork()");
        RealmManager.init(this.getApplicationContext());
        GeofenceSyncManager.init(this.getApplicationContext());

        GeofenceSyncManager.syncGeofences(this.getApplicationContext(), new BooleanCompletionCallback() {
            @Override
            public void onCompleted(boolean completed) {
                if(completed) {
                    CyrifenLogger.log("SDK_FLOW", "Successfully completed periodic sync of geofences");
                } else {
                    CyrifenLogger.log("WARNING", "Failed to complete periodic sync of geofences");
                }
            }
        }, true);

        CyrifenLogger.log("WORKMANAGER", LOG_TAG + " - Work done, returning Result.success()");
        return Result.success();
    }
}
