/*
 * Maps the consent screens to the Android location permissions behind them. fromServerType sorts a
 * server consent model into a type. getPermissions and getRequestCode supply what a runtime
 * permission request needs, and hasPermissions and hasBackgroundPermission check the outcome
 * afterwards. Both types share one permission set and one request code, so a permission result
 * does not by itself tell which consent it belongs to.
 */
package ai.cyrifen.sdk.constants;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * The consents of the consent screens. TRACKING is the tracking (GDPR) consent, whose system
 * permissions are the location permissions; LOCATION is the in-app location consent.
 */
public enum ConsentType {

    TRACKING,
    LOCATION;

    /**
     * Request code of the system permission request of a consent.
     */
    private static final int PERMISSION_REQUEST_CODE = 35000;

    /**
     * @return the consents asked from the server's consent models. LOCATION is not among them.
     */
    public static ConsentType[] all() {
        // Returns a new array on each call, so a caller that changes it does not affect later
        // calls.
        return new ConsentType[]{TRACKING};
    }

    /**
     * @param serverType the "type" of a server consent model.
     * @return LOCATION for the in-app location permission's type, TRACKING for the others
     * ("tracking", or "gdpr" as Consent.getServerType reports it).
     */
    public static ConsentType fromServerType(String serverType) {
        // A null or unrecognised type also falls through to TRACKING.
        return "inapp_permission".equals(serverType) ? LOCATION : TRACKING;
    }

    /**
     * @return the foreground location permissions, with the background one from Android Q.
     */
    public String[] getPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q both permissions go into one request; earlier versions have no
            // separate background permission.
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    public int getRequestCode() {
        return PERMISSION_REQUEST_CODE;
    }

    /**
     * @return whether the foreground location permission is granted.
     */
    public boolean hasPermissions(Context context) {
        // Only the fine permission counts; coarse alone reads as not granted.
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * @return whether the background location permission is granted; before Android Q the
     * foreground permission covers the background.
     */
    public boolean hasBackgroundPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return hasPermissions(context);
        }
        return isGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
