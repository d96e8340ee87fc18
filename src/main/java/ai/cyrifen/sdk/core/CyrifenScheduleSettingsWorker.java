/*
 * Runs a background job that initializes the logger, Realm and the settings manager, then asks the
 * settings manager to schedule its settings fetch. It always returns success, so this worker
 * itself never asks for a retry.
 */
package ai.cyrifen.sdk.core;

import ai.cyrifen.sdk.managers.RealmManager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class CyrifenScheduleSettingsWorker extends Worker {

    private static final String WORKER_NAME = "CyrifenScheduleSettingsWorker";

    public CyrifenScheduleSettingsWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // The logger goes first so that the doWork line below is actually written, because log
        // does nothing before init.
        CyrifenLogger.init(getApplicationContext());
        CyrifenLogger.log(CyrifenLogger.WORKMANAGER, WORKER_NAME + ".doWork()");
        RealmManager.init(getApplicationContext());

        // Initialize SettingsManager
        SettingsManager.init(getApplicationContext());
        // Schedule the settings fetch in SettingsManager
        SettingsManager.scheduleFetch();

        CyrifenLogger.log(CyrifenLogger.WORKMANAGER, WORKER_NAME + " - Work done, returning Result.success()");
        return Result.success();
    }
}
