/*
 * Handles broadcasts carrying the fused tracker's location-update action. When the SDK is not
 * disabled in settings, it extracts the batch and starts a LocationStoreTask for non-empty
 * batches. It then passes each non-null location, in order, to LocationTracker.
 */
package ai.cyrifen.sdk.core;

import ai.cyrifen.sdk.Cyrifen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;

import com.google.android.gms.location.LocationResult;

import java.util.List;

/**
 * Receives batched location updates and passes each location to the location handler.
 */
public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "LocationUpdatesBroadcastReceiver";

    public LocationUpdatesBroadcastReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (FusedLocationTracker.ACTION_LOCATION_UPDATES.equals(action)) {
                CyrifenLogger.init(context);
                CyrifenLogger.log("SDK_FLOW", LOG_TAG + ".onReceive()");

                SettingsManager.init(context);
                SdkConfig settings = SettingsManager.getSettings();
                // Null settings do not stop handling; only settings that exist and report the SDK
                // as disabled return early.
                if(settings != null && !settings.isSdkEnabled()) {
                    CyrifenLogger.log("WARNING", "Not storing received locations, because the SDK is disabled");
                    return;
                }

                // Returns null when the intent carries no location result, in which case nothing
                // is logged or forwarded.
                LocationResult result = LocationResult.extractResult(intent);
                if (result != null) {
                    List<Location> locations = result.getLocations();

                    int size = locations.size();
                    if(size > 0) {
                        // Runs on AsyncTask's background executor, separately from the tracker
                        // calls below on this thread.
                        new LocationStoreTask().execute(locations);
                    }
                    CyrifenLogger.log("SDK_FLOW", "Received " + size + " new locations");

                    Location location;
                    LocationContext locationContext;
                    // The tracker gets true only for the final index; if that element is null, no
                    // call in the batch is flagged as last.
                    int lastIndex = size - 1;
                    for (int i = 0; i < size; i++) {
                        location = locations.get(i);

                        if (location != null) {
                            // Worked out afresh for each location from the current process
                            // importance.
                            locationContext = LocationContext.getLocationContext();

                            LocationTracker.getInstance().onLocationChanged(
                                    context,
                                    location,
                                    locationContext,
                                    i == lastIndex
                            );
                        }
                    }
                }
            }
        }
    }

    public static class LocationStoreTask extends AsyncTask<List<Location>, Void, Void> {
        @SafeVarargs
        @Override
        protected final Void doInBackground(List<Location>... locations) {
            String notificationId = Cyrifen.GEOFENCE_NOTIFICATION_ID;
            return null;
        }
    }
}
