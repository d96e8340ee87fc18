/*
 * Declares the calls a location source must offer: setup, its settings switches, start and stop.
 * transformLocation turns a raw fix, with its ad info and user activity, into the
 * LocationInterface the SDK handles.
 */
package ai.cyrifen.sdk.core;

import ai.cyrifen.sdk.callbacks.CyrifenProcessCallback;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * A source of location updates, as LocationTracker drives it.
 */
interface LocationTracking {

    void initLocationTracking(Context context);

    SettingsFlags getSettingsFlags();

    LocationInterface transformLocation(Context context, Location location, AdvertisingIdClient.Info advertisingInfo, UserActivity userActivity);

    void startLocationTracking(Context context, CyrifenProcessCallback callback);

    void stopLocationTracking(Context context);
}
