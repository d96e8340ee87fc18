/*
 * Sets up logging and the managers, unpacks the GeofencingEvent, drops events that are missing or
 * have an error, and passes the triggering location to GeofenceManager.
 */
package ai.cyrifen.sdk.core;

import ai.cyrifen.sdk.managers.RealmManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives the geofencing client's transitions for the fences GeofenceMonitor registers and hands
 * the triggering location to GeofenceManager, whose detection posts or stores each transition once
 * (a fix it has already processed is skipped) and starts a new selection once the device has left
 * the meta fence.
 */
public class CyrifenReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "CyrifenReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The logger is set up first, so the start log and any error below are recorded even in a
        // fresh process.
        CyrifenLogger.init(context);
        CyrifenLogger.log("SDK_FLOW - METHOD_START", LOG_TAG + ".onReceive()");
        // A fresh process may start here, before anything else has set up the managers.
        RealmManager.init(context);
        GeofenceManager.init(context);

        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // A null event or an error ends the broadcast without reaching GeofenceManager; the error
        // code is logged for tracing.
        if (event == null || event.hasError()) {
            CyrifenLogger.log("ERROR", "Geofencing event has an error: " + (event == null ? "no event" : event.getErrorCode()));
            return;
        }

        // The reported transition type is only logged; it does not steer what follows.
        CyrifenLogger.log("GEOFENCE", "Transition " + event.getGeofenceTransition() + " reported");
        // The SDK's own detection decides enter, exit and dwell from the location, once per fix.
        GeofenceManager.onLocationChanged(context, event.getTriggeringLocation());
        CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".onReceive()");
    }
}
