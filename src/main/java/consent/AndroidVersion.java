/*
 * Static checks of the device API level against Android Q and R, plus helpers that run a supplied
 * Runnable only on one side of the Q boundary.
 */
package consent;

import android.os.Build;

public abstract class AndroidVersion {
    public static boolean isPreQ() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    public static boolean isAtLeastR() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static void runIfQOrLater(Runnable method) {
        if (isPreQ()) {
            return;
        }
        method.run();
    }

    public static void runIfBelowQ(Runnable method) {
        if (!isPreQ()) {
            return;
        }
        method.run();
    }

    /**
     * Exactly one of the two runnables runs, and a device on Q itself takes the second branch.
     */
    public static void runIfBelowQOrElse(Runnable methodBelowQ, Runnable methodAtLeastQ) {
        if (isPreQ()) {
            methodBelowQ.run();
            return;
        }
        methodAtLeastQ.run();
    }
}
