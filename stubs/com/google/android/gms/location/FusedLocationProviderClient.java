// Stands in for Google Play services' fused location provider (FusedLocationProviderClient) here:
// it takes its locations from Android's LocationManager (every location any provider reports
// reaches the passive provider) and forwards each one to the caller's PendingIntent.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final Context context;
    private final LocationManager locationManager;
    private final Map<PendingIntent, LocationListener> updates = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The last location the device reported, else the next one. The priority is not used. */
    public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
        // Any last known location is returned however old, whereas Play services'
        // getCurrentLocation reuses a cached fix only when it is recent and otherwise computes a
        // fresh one.
        Location last = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        if (last != null) {
            return Tasks.forResult(last);
        }
        TaskCompletionSource<Location> source = cancellationToken == null
                ? new TaskCompletionSource<>() : new TaskCompletionSource<>(cancellationToken);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                locationManager.removeUpdates(this);
                source.trySetResult(location);
            }
        };
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, Runnable::run, listener);
        if (cancellationToken != null) {
            cancellationToken.onCanceledRequested(() -> locationManager.removeUpdates(listener));
        }
        return source.getTask();
    }

    /** Each location is sent alone to pendingIntent, under LocationResult.EXTRA_LOCATIONS. */
    public synchronized Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent pendingIntent) {
        removeLocationUpdates(pendingIntent);
        LocationListener listener = location -> {
            Intent result = new Intent();
            result.putParcelableArrayListExtra(LocationResult.EXTRA_LOCATIONS, new ArrayList<>(Collections.singletonList(location)));
            try {
                pendingIntent.send(context, 0, result);
            } catch (PendingIntent.CanceledException e) {
                removeLocationUpdates(pendingIntent);
            }
        };
        updates.put(pendingIntent, listener);
        // The LocationRequest is ignored: the passive provider with no minimum time or distance
        // sets the rate, unlike Play services, which honours the request's interval and priority.
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, Runnable::run, listener);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> removeLocationUpdates(PendingIntent pendingIntent) {
        LocationListener listener = updates.remove(pendingIntent);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
