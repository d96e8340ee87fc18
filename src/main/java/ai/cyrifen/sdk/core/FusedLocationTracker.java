/*
 * Implements LocationTracking on the fused location provider. initLocationTracking builds the
 * settings flags once. startLocationTracking checks the location permission and registers a
 * PendingIntent request built from the current SdkConfig, and stopLocationTracking removes it with
 * an identical PendingIntent. Fixes then arrive as broadcasts to LocationUpdatesBroadcastReceiver.
 * transformLocation wraps a raw Location, with advertising and device information, into a
 * LocationInterface.
 */
package ai.cyrifen.sdk.core;

import ai.cyrifen.sdk.callbacks.CyrifenProcessCallback;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Fused-location tracking: batched updates are delivered to LocationUpdatesBroadcastReceiver.
 */
final class FusedLocationTracker implements LocationTracking {
    private static final String TAG = "FusedLocationTracker";
    static final String ACTION_LOCATION_UPDATES = "ai.cyrifen.sdk.action.LOCATION_UPDATES";

    private SettingsFlags settingsFlags;

    @Override
    public void initLocationTracking(Context context) {
        // Built once here and then reused; getSettingsFlags and transformLocation see null until
        // this has run.
        settingsFlags = new SdkConfig.Builder(context, null).build();
    }

    @Override
    public SettingsFlags getSettingsFlags() {
        return settingsFlags;
    }

    @Override
    public LocationInterface transformLocation(Context context, Location location, AdvertisingIdClient.Info advertisingInfo, UserActivity userActivity) {
        // Combines the raw fix, the advertising info, and the information fields that
        // InformationCollector gathers under these flags into one LocationInterface.
        return new LocationInfoBuilder()
                .setLocation(location)
                .setAdvertisingInfo(advertisingInfo)
                .setInformationFields(InformationCollector.collect(context, settingsFlags, userActivity))
                .build();
    }

    /**
     * Reports false without a location permission or when the request fails.
     */
    @Override
    public void startLocationTracking(Context context, CyrifenProcessCallback callback) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".startLocationTracking()");
        // Either fine or coarse permission is enough; only when both are missing does the callback
        // get false straight away.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            CyrifenLogger.log("WARNING", "Can't request location updates, location permission not granted");
            // The callback is called without a null check, so callers must pass one.
            callback.onProcessed(false);
            return;
        }

        SdkConfig settings = SettingsManager.getSettings();
        if (settings == null) {
            settings = SdkConfig.defaults();
        }
        // Intervals are stored in seconds, the max wait time in milliseconds.
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(settings.getLocationInterval() * 1000L)
                .setFastestInterval(settings.getFastestLocationInterval() * 1000L)
                .setMaxWaitTime(settings.getMaxWaitTime())
                .setSmallestDisplacement(settings.getSmallestDisplacement());

        // The outcome arrives later on the task listener, so the method-end log appears before the
        // callback runs.
        LocationServices.getFusedLocationProviderClient(context)
                .requestLocationUpdates(locationRequest, getPendingIntent(context))
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        CyrifenLogger.log("ERROR", "Location updates not requested: " + task.getException());
                    }
                    callback.onProcessed(task.isSuccessful());
                });
        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".startLocationTracking()");
    }

    @Override
    public void stopLocationTracking(Context context) {
        CyrifenLogger.log("SDK_FLOW", TAG + ".stopLocationTracking()");
        LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(getPendingIntent(context));
    }

    /**
     * The same explicit intent for requesting and removing, so removal finds the registration. It
     * is mutable because the location is added to it on delivery.
     */
    private PendingIntent getPendingIntent(Context context) {
        // The component, action, request code 0 and flags are the same on every call, so
        // getBroadcast yields a matching PendingIntent that removeLocationUpdates recognises.
        Intent intent = new Intent(context, LocationUpdatesBroadcastReceiver.class);
        intent.setAction(ACTION_LOCATION_UPDATES);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android S a PendingIntent must declare its mutability, and it has to be mutable
            // for the provider to attach the location extras.
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }
}
