package ai.cyrifen.sdk.core;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Class that extracts a static method for checking if Google Play Services are available.
 */
public abstract class PlayServicesChecker {
    /**
     * Check if Google Play Services is available.
     *
     * @param context The context on which to operate
     * @return Status code indicating whether Play Services is available
     */
    public static int checkPlayServices(Context context) {
        // Returns ConnectionResult.SUCCESS when Play Services is usable; any other value is an
        // error code.
        return GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context);
    }
}
