package ai.cyrifen.sdk.core;

import ai.cyrifen.sdk.data.models.TriggeredGeofence;
import ai.cyrifen.sdk.managers.RealmManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import consent.ConfigStore;
import sdk.enums.TriggerType;

import java.util.List;

/**
 * Receives the geofencing client's transitions for the fences GeofenceMonitor registers. Leaving
 * the meta or the current-location fence starts a new selection from the triggering location. A
 * client fence's ENTER or DWELL, when it is the fence's type, shows its notification, or is stored
 * as a TriggeredGeofence when TRACK_TRIGGERED_GEOFENCES is on.
 */
public class CyrifenReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "CyrifenReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        CyrifenLogger.init(context);
        CyrifenLogger.log("SDK_FLOW - METHOD_START", LOG_TAG + ".onReceive()");
        // A fresh process may start here, before anything else has set up the managers.
        RealmManager.init(context);
        GeofenceManager.init(context);

        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null || event.hasError()) {
            CyrifenLogger.log("ERROR", "Geofencing event has an error: " + (event == null ? "no event" : event.getErrorCode()));
            return;
        }

        int transition = event.getGeofenceTransition();
        TriggerType trigger = transition == Geofence.GEOFENCE_TRANSITION_ENTER ? TriggerType.ENTER
                : transition == Geofence.GEOFENCE_TRANSITION_DWELL ? TriggerType.DWELL : TriggerType.EXIT;
        Location location = event.getTriggeringLocation();
        List<CyrifenGeofence> monitoredGeofences = GeofenceStorage.getMonitoredGeofences();
        boolean trackTriggeredGeofences = ConfigStore.loadConfiguration().isTrackingTriggeredGeofences();
        boolean updateSelection = false;

        for (Geofence fence : event.getTriggeringGeofences()) {
            CyrifenGeofence geofence = findGeofence(monitoredGeofences, fence.getRequestId());
            CyrifenLogger.log("GEOFENCE", trigger + " for geofence " + (geofence == null ? fence.getRequestId() + " (not monitored)" : geofence.getLogString()));
            if (geofence == null) {
                continue;
            }
            if (GeofenceMonitor.isMetaGeofence(geofence) || GeofenceMonitor.isCurrentLocationGeofence(geofence)) {
                updateSelection |= trigger == TriggerType.EXIT;
            } else if (trigger != TriggerType.EXIT && trigger.isValidForType(geofence.getType())) {
                if (trackTriggeredGeofences) {
                    CyrifenLogger.log("SDK_FLOW", "[" + trigger + "] Storing triggered geofence " + geofence.getId());
                    TriggeredGeofence.Companion.saveTriggered(geofence, trigger, location != null ? location.getTime() : System.currentTimeMillis());
                } else {
                    CyrifenLogger.log("SDK_FLOW", "[" + trigger + "] Posting a notification for " + geofence.getId());
                    GeofenceMonitor.showNotificationForGeofence2(context, geofence, (success) ->
                            CyrifenLogger.log(success ? "NOTIFICATION" : "WARNING", "Posting notification for geofence " + geofence.getId() + (success ? " succeeded" : " failed")));
                }
            }
        }

        if (updateSelection && location != null) {
            CyrifenLogger.log("SDK_FLOW", "Left the meta or current-location geofence, updating the selection");
            GeofenceSelector.updateSelection(location, null);
        }
        CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".onReceive()");
    }

    private static CyrifenGeofence findGeofence(List<CyrifenGeofence> geofences, String id) {
        if (geofences != null) {
            for (CyrifenGeofence geofence : geofences) {
                if (geofence.getId().equals(id)) {
                    return geofence;
                }
            }
        }
        return null;
    }
}
