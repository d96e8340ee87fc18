// Stands in for Google Play services' location result (LocationResult) here: the locations the
// stand-in's fused client puts into the caller's PendingIntent under EXTRA_LOCATIONS.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Play services' LocationResult also has hasResult and getLastLocation, which this stub lacks.
 */
public class LocationResult {
    /** Extra (an ArrayList of Location) that FusedLocationProviderClient sends and extractResult reads. */
    public static final String EXTRA_LOCATIONS = "com.google.android.gms.location.EXTRA_LOCATIONS";

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    /** Returns null when the intent carries no locations. */
    public static LocationResult extractResult(Intent intent) {
        ArrayList<Location> locations = intent == null ? null : intent.getParcelableArrayListExtra(EXTRA_LOCATIONS);
        return locations == null ? null : new LocationResult(locations);
    }

    public List<Location> getLocations() {
        return locations;
    }
}
