/*
 * Ensures WorkManager exists: getInstance throws IllegalStateException when WorkManager is
 * uninitialized, and the catch then initializes it with a default configuration.
 */
package ai.cyrifen.sdk.core;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;

public abstract class WorkManagerInitializer {

    public static void initWorkManager(Context context) {
        try {
            WorkManager.getInstance(context);
        } catch (IllegalStateException e) {
            WorkManager.initialize(context, new Configuration.Builder().build());
        }
    }
}
