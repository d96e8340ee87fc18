/*
 * Implements Dispatcher on WorkManager. init stores the application context, which startDispatcher
 * uses, so init must come first. startDispatcher replaces the periodic job tagged TAG_DISPATCH,
 * and stopDispatcher cancels that tag.
 */
package ai.cyrifen.sdk.core;

import ai.cyrifen.sdk.callbacks.CyrifenProcessCallback;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * Queues the periodic DispatchWorker at the settings' transmission interval, on a connected
 * network.
 */
final class DispatchScheduler implements Dispatcher {
    private static final String TAG = "DispatchScheduler";
    static final String TAG_DISPATCH = "cyrifen_dispatch_work";

    private Context context;

    @Override
    public void init(Context context) {
        // Only the application context is kept, so the scheduler does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Replaces any earlier dispatch work, so repeated starts leave a single periodic job.
     */
    @Override
    public void startDispatcher(CyrifenProcessCallback callback) {
        SdkConfig settings = SettingsManager.getSettings();
        if (settings == null) {
            // When no settings have been synced, the defaults supply the interval.
            settings = SdkConfig.defaults();
        }
        // WorkManager raises an interval below 15 minutes to 15 minutes.
        long interval = settings.getTransmissionInterval();
        // The interval is in seconds: a setting of 300 means five minutes, which WorkManager
        // raises to 900.
        CyrifenLogger.log("SDK_FLOW", TAG + ": dispatching every " + interval + " seconds");

        WorkManager workManager = WorkManager.getInstance(context);
        workManager.cancelAllWorkByTag(TAG_DISPATCH);
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(DispatchWorker.class,
                interval, TimeUnit.SECONDS)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .addTag(TAG_DISPATCH)
                .build();
        workManager.enqueue(workRequest);

        if (callback != null) {
            // True means the job was enqueued, not that anything has been sent yet.
            callback.onProcessed(true);
        }
    }

    @Override
    public void stopDispatcher(Context context) {
        CyrifenLogger.log("SDK_FLOW", TAG + ".stopDispatcher()");
        // Uses the context passed in, so stopping works even before init.
        WorkManager.getInstance(context).cancelAllWorkByTag(TAG_DISPATCH);
    }
}
