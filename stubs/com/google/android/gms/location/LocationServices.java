// Stands in for Google Play services' location entry point (LocationServices) here: one fused
// location client and one geofencing client per application, both driven by its LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    private static Context application;
    private static FusedLocationProviderClient fusedLocationProviderClient;
    private static GeofencingClient geofencingClient;

    public static synchronized FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        forApplication(context);
        if (fusedLocationProviderClient == null) {
            fusedLocationProviderClient = new FusedLocationProviderClient(application);
        }
        return fusedLocationProviderClient;
    }

    public static synchronized GeofencingClient getGeofencingClient(Context context) {
        forApplication(context);
        if (geofencingClient == null) {
            geofencingClient = new GeofencingClient(application);
        }
        return geofencingClient;
    }

    /** A new application (a new process, or a new test) gets new clients. */
    private static void forApplication(Context context) {
        if (context.getApplicationContext() != application) {
            application = context.getApplicationContext();
            fusedLocationProviderClient = null;
            geofencingClient = null;
        }
    }
}
