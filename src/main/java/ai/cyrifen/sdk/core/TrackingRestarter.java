package ai.cyrifen.sdk.core;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * Schedules a periodic TrackingRestartWorker whose interval comes from the SDK config.
 */
public abstract class TrackingRestarter {

    private static final String TAG = "h1";

    private static final long DEFAULT_INTERVAL_SECONDS = 6 * 60 * 60L;   // 6h default
    private static final long MIN_INTERVAL_SECONDS     = 2 * 60 * 60L;
    private static final String TAG_RESTART_TRACKING   = "cyrifen_restart_tracking";

    /**
     * Returns false only when WorkManager is unavailable. Each call replaces the previously
     * scheduled request.
     */
    public static boolean startTrackingRestarter(SdkConfig sdkConfig) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".startTrackingRestarter()");
        long repeatInterval = computeRepeatInterval(sdkConfig);
        CyrifenLogger.log("SDK_FLOW", "repeatInterval = " + repeatInterval + " seconds");
        boolean scheduled = scheduleWork(repeatInterval);
        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".startTrackingRestarter()");
        return scheduled;
    }

    /**
     * Result is in seconds, never below two hours. With a location interval of 900 s and a max
     * wait of 1,800,000 ms, the base is 1800 s. With no restart timeout the result is 5400 s,
     * raised to 7200 s.
     */
    private static long computeRepeatInterval(SdkConfig sdkConfig) {
        if (sdkConfig == null) {
            return DEFAULT_INTERVAL_SECONDS;
        }

        // Used only if it is positive and at least the base interval. Otherwise it is ignored.
        long locationRestartTimeout = sdkConfig.getLocationRestartTimeout();

        // 1) Prefer explicit restart timeout (>= base interval)
        long baseInterval = Math.max(sdkConfig.getLocationInterval(),
                sdkConfig.getMaxWaitTime() / 1000L);

        if(locationRestartTimeout > 0 && locationRestartTimeout >= baseInterval) {
            return clampInterval(locationRestartTimeout);
        }

        // 2) Compute from location interval / wait time
        if (baseInterval > 0) {
            // Three times the base, so the restart fires well after several expected updates.
            return clampInterval(baseInterval * 3);
        }

        // 3) Fallback
        return DEFAULT_INTERVAL_SECONDS;
    }

    private static long clampInterval(long seconds) {
        return Math.max(seconds, MIN_INTERVAL_SECONDS);
    }

    private static boolean scheduleWork(long repeatIntervalSeconds) {
        WorkManager workManager = WorkManager.getInstance();

        if (workManager == null) {
            CyrifenLogger.log("WARNING",
                    "WorkManager.getInstance() is null, can't start WorkManager");
            return false;
        }

        // Removes earlier requests so repeated starts leave a single periodic job.
        workManager.cancelAllWorkByTag(TAG_RESTART_TRACKING);

        // Backoff is half the interval, still at least two hours: 6 h gives 3 h, and 3 h gives 2
        // h.
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(TrackingRestartWorker.class,
                repeatIntervalSeconds, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL,
                        clampInterval(repeatIntervalSeconds / 2), TimeUnit.SECONDS)
                .setConstraints(buildConstraints())
                .addTag(TAG_RESTART_TRACKING)
                .build();

        workManager.enqueue(workRequest);
        CyrifenLogger.log("SDK_FLOW", "TrackingRestartWorker started");
        return true;
    }

    /**
     * Cancels the periodic restart work, so a stopped tracker is not started again.
     */
    public static void stopTrackingRestarter() {
        CyrifenLogger.log("SDK_FLOW", TAG + ".stopTrackingRestarter()");
        WorkManager.getInstance().cancelAllWorkByTag(TAG_RESTART_TRACKING);
    }

    private static Constraints buildConstraints() {
        return new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .build();
    }
}
