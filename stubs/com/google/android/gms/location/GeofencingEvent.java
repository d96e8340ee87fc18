// Stands in for Google Play services' geofencing event (GeofencingEvent) here: it reads the
// extras the stand-in's GeofencingClient puts into the fences' PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

/**
 * Play services' GeofencingEvent also has getTriggeringGeofences; this stub has none, so the
 * fences' ids can be read only from the EXTRA_GEOFENCE_IDS extra.
 */
public class GeofencingEvent {
    /** Extras GeofencingClient sends: the transition (int), the fences' request ids
     *  (ArrayList of String), the triggering location, and an error code (int, absent if none). */
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    public static final String EXTRA_GEOFENCE_IDS = "com.google.android.gms.location.EXTRA_GEOFENCE_IDS";
    public static final String EXTRA_LOCATION = "com.google.android.gms.location.EXTRA_LOCATION";
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_ERROR_CODE";

    private final int errorCode;
    private final int transition;
    private final Location triggeringLocation;

    private GeofencingEvent(Intent intent) {
        errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        triggeringLocation = intent.getParcelableExtra(EXTRA_LOCATION);
    }

    /** Returns null for a null intent. */
    public static GeofencingEvent fromIntent(Intent intent) {
        return intent == null ? null : new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
