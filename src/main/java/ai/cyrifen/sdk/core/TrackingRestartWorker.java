package ai.cyrifen.sdk.core;

import ai.cyrifen.sdk.Cyrifen;
import ai.cyrifen.sdk.data.models.ConsentManagerState;
import ai.cyrifen.sdk.managers.RealmManager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * WorkManager worker that restarts location tracking if it has stopped. It skips the restart when
 * no start was ever requested.
 */
public class TrackingRestartWorker extends Worker {
    public static final String WORKER_TAG = "TrackingRestartWorker";

    public TrackingRestartWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Both are set up before anything else, because every step below logs or reads settings
        // through them.
        CyrifenLogger.init(getApplicationContext());
        CyrifenLogger.log("WORKMANAGER", WORKER_TAG + " - doWork()");
        RealmManager.init(getApplicationContext());

        // Check if tracking is already enabled
        if (Cyrifen.isTrackingEnabled(getApplicationContext())) {
            CyrifenLogger.log(CyrifenLogger.NONE, "Tracking already enabled, nothing to do");

            // Signal to Android's WorkManager that this work is done
            logWorkDone();
            return Result.success();
        }

        // Tracking is not enabled
        CyrifenLogger.log("WARNING", "Cyrifen is no longer tracking the location");

        // Try to initialise a new MultiProcessStorage
        MultiProcessStorage storage = MultiProcessStorage.open(getApplicationContext());

        // Check if we should continue, given a null storage or flag indicating that tracking has never started
        if (storage == null) {
            // failure() rather than retry() means WorkManager does not re-run this attempt.
            CyrifenLogger.log("WARNING", "Storage not available, can't now if we should restart tracking");

            logWorkDone();
            return Result.failure();
        }
        // At this point we know that the storage is available
        boolean trackingWasStarted = ConsentManagerState.Companion.isStartRequested();
        CyrifenLogger.log(CyrifenLogger.NONE, "Realm trackingWasStarted = " + trackingWasStarted);
        if (!trackingWasStarted) {
            CyrifenLogger.log(CyrifenLogger.NONE, "Tracking was never started, so we shouldn't restart it");

            // Signal to Android's WorkManager that this work is done
            logWorkDone();
            return Result.success();
        }

        // Try to restart the tracking
        CyrifenLogger.log(CyrifenLogger.NONE, "Restarting location tracking...");
        // An IllegalStateException is taken to mean "not initialised". Cyrifen is initialised once
        // and the start is tried again. A second exception ends the work as failed.
        try {
            Cyrifen.startAfterReboot(getApplicationContext());
        } catch (IllegalStateException e) {
            CyrifenLogger.log("WARNING", "Cyrifen has not yet been initialised");

            // Try to initialise Cyrifen and then start tracking
            CyrifenLogger.log(CyrifenLogger.NONE, "Initialising Cyrifen...");
            try {
                Cyrifen.initialize(getApplicationContext());

                CyrifenLogger.log(CyrifenLogger.NONE, "Restarting location tracking...");
                Cyrifen.startAfterReboot(getApplicationContext());
            } catch (IllegalStateException e2) {
                CyrifenLogger.log("ERROR", e2.getMessage());

                // This path returns without calling logWorkDone().
                CyrifenLogger.log("WORKMANAGER", WORKER_TAG + " - Work failed, returning Result.failure()");
                return Result.failure();
            }
        }
        CyrifenLogger.log(CyrifenLogger.NONE, "Tracking has been restarted");

        // Signal to Android's WorkManager that this work was successful
        logWorkDone();
        return Result.success();
    }

    private void logWorkDone() {
        CyrifenLogger.log("WORKMANAGER", WORKER_TAG + " - Work done, returning Result.success()");
    }
}
