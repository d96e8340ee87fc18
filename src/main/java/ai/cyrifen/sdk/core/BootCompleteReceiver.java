/*
 * Runs when a broadcast arrives: it sets up logging, opens Realm storage, and restarts the SDK
 * only if the stored consent state says a start was requested earlier. initialize runs before
 * startAfterReboot, and an IllegalStateException from either is logged rather than rethrown.
 */
package ai.cyrifen.sdk.core;

import ai.cyrifen.sdk.Cyrifen;
import ai.cyrifen.sdk.data.models.ConsentManagerState;
import ai.cyrifen.sdk.managers.RealmManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver used to restart Cyrifen after a device reboot, when a start was requested before
 */
public class BootCompleteReceiver extends BroadcastReceiver {
    private static final String CLASS_TAG = BootCompleteReceiver.class.toString();

    private void restartAfterReboot(Context context) {
        // Realm has to be ready before the stored consent state is read on the next line.
        RealmManager.init(context);
        if (!ConsentManagerState.Companion.isStartRequested()) {
            CyrifenLogger.log("SDK_FLOW", "No need to restart Cyrifen after reboot, no start requested");
            return;
        }

        CyrifenLogger.log("SDK_FLOW", "Restarting Cyrifen after reboot");
        try {
            Cyrifen.initialize(context.getApplicationContext());
            Cyrifen.startAfterReboot(context.getApplicationContext());
        } catch (IllegalStateException e) {
            CyrifenLogger.log("JSON_ERROR", CLASS_TAG + ".initTracking(): " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Logging is set up first so that every log call below has been initialized.
        CyrifenLogger.init(context);
        CyrifenLogger.log("SDK_FLOW", CLASS_TAG + ".onReceive()");
        restartAfterReboot(context);
    }
}
