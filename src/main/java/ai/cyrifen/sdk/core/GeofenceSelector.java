/*
 * Forwards geofence work to GeofenceMonitor: init sets the monitor up, and each update pushes one
 * request into the monitor's update stream.
 */
package ai.cyrifen.sdk.core;

import ai.cyrifen.sdk.callbacks.CyrifenCompletionCallback;

import android.content.Context;
import android.location.Location;

/**
 * Starts a geofence selection around a location through GeofenceMonitor's pipeline.
 */
abstract class GeofenceSelector {

    static void init(Context context) {
        GeofenceMonitor.initialize(context);
    }

    /**
     * Asynchronous: the callback gets true once monitoring is updated, false when the selection
     * failed. It may be null.
     */
    static void updateSelection(Location location, CyrifenCompletionCallback callback) {
        CyrifenLogger.log("SDK_FLOW", "Updating the geofence selection");
        // The location and the callback travel together in one object, so the monitor can answer
        // the caller that asked.
        GeofenceMonitor.updateSubject.onNext(new BaseSdkObject(location, callback));
    }
}
