/*
 * Runs a background job that fetches the SDK settings and waits up to 30 seconds for the result.
 * On a successful fetch it checks whether the settings disable the SDK, then stops or restarts the
 * location tracker to match before the job returns success. A failed fetch returns failure, and a
 * callback that never arrives leaves retry. Stopping the job cancels pending settings requests.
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
public class CyrifenSettingsWorker extends Worker {

    private static final String WORKER_NAME = "CyrifenSettingsWorker";

    public CyrifenSettingsWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    // Stops the tracker when the settings disable the SDK, restarts it when it should run but doesn't
    private void checkSdkEnabled() {
        CyrifenLogger.log(CyrifenLogger.METHOD_START, WORKER_NAME +  "checkSdkEnabled()");

        // Null settings count as enabled: the tracker is stopped only when a non-null config
        // reports the SDK as disabled.
        SdkConfig settings = SettingsManager.getSettings();

        LocationTracker locationTracker = LocationTracker.getInstance();
        locationTracker.init(getApplicationContext());

        if (settings != null && !settings.isSdkEnabled()) {
            CyrifenLogger.log(CyrifenLogger.SDK_FLOW, "SDK is disabled");
            locationTracker.stop(getApplicationContext());
            CyrifenLogger.log(CyrifenLogger.METHOD_END, WORKER_NAME +  "checkSdkEnabled()");
            return;
        } else if (locationTracker.isRunning()) {
            CyrifenLogger.log(CyrifenLogger.SDK_FLOW, "SDK is still enabled");
        } else {
            // This branch runs when the settings allow the SDK but the tracker is not running. The
            // start callback's success flag is not checked, so "SDK restarted" is logged either
            // way.
            CyrifenLogger.log(CyrifenLogger.SDK_FLOW, "SDK is disabled, restarting it...");

            locationTracker.start(getApplicationContext(), (success) -> {
                CyrifenLogger.log(CyrifenLogger.SDK_FLOW, "SDK restarted");
            });
        }

        CyrifenLogger.log(CyrifenLogger.METHOD_END, WORKER_NAME +  "checkSdkEnabled()");
    }

    @NonNull
    @Override
    public Result doWork() {
        CyrifenLogger.init(getApplicationContext());
        CyrifenLogger.log(CyrifenLogger.WORKMANAGER, WORKER_NAME + ".doWork()");
        RealmManager.init(getApplicationContext());

        // Defaults to retry, which is returned if the callback has not fired before the 30-second
        // wait ends or the thread is interrupted.
        final Result[] workerResult = {Result.retry()};

        // Initialize SettingsManager
        SettingsManager.init(getApplicationContext());

        // Fetch settings and wait for the callback with a CountDownLatch
        CountDownLatch latch = new CountDownLatch(1);
        SettingsManager.fetchSettings((success) -> {
            // Return the corresponding (success or failure) result
            workerResult[0] = success ? Result.success() : Result.failure();
            // checkSdkEnabled runs inside the callback before countDown, so the tracker check
            // finishes before doWork returns, unless the wait has already timed out.
            if (success) checkSdkEnabled();
            latch.countDown();
        });
        try {
            latch.await(30000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            CyrifenLogger.log(CyrifenLogger.JSON_ERROR, WORKER_NAME + ".doWork() InterruptedException: " + e.getMessage());
        }
        // Return corresponding result before timeout of latch

        CyrifenLogger.log(CyrifenLogger.WORKMANAGER, WORKER_NAME + " - Work done, returning result[0]");
        return workerResult[0];
    }

    /**
     * Cancels the pending settings requests when the work is stopped.
     */
    @Override
    public void onStopped() {
        SettingsManager.init(getApplicationContext());
        SettingsManager.cancelNetworkRequests();
    }
}
