/*
 * Pairs a location with an optional completion callback; notifyCallback passes the update result
 * on and skips a missing callback.
 */
package ai.cyrifen.sdk.core;

import ai.cyrifen.sdk.callbacks.CyrifenCompletionCallback;

import android.location.Location;

/**
 * One input of GeofenceMonitor's selection pipeline: the location to select around, and whom to
 * tell once monitoring is updated.
 */
class BaseSdkObject {
    /**
     * The fields are final, so an input keeps the location it was created with.
     */
    private final Location location;
    private final CyrifenCompletionCallback callback;

    BaseSdkObject(Location location, CyrifenCompletionCallback callback) {
        this.location = location;
        this.callback = callback;
    }

    Location getLocation() {
        return location;
    }

    /**
     * A null callback is allowed.
     */
    void notifyCallback(boolean updated) {
        if (callback != null) {
            callback.onCompleted(updated);
        }
    }
}
