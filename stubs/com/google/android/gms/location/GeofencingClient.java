// Stands in for Google Play services' geofencing (GeofencingClient) here: it keeps the added
// fences with their PendingIntent, follows the locations Android's LocationManager reports
// (every provider's reach the passive provider), works out ENTER, EXIT and DWELL for each fence
// and sends each transition, with its fences' ids and the location, through their PendingIntent
// (extras: see GeofencingEvent). DWELL fires after the loitering delay on the main looper.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    /** One app may hold 100 fences; more fail with status 1001 (too many geofences). */
    private static final int MAX_GEOFENCES = 100;

    private static final class Entry {
        final Geofence fence;
        final PendingIntent pendingIntent;
        final int initialTrigger;
        final long expiresAt;
        Boolean inside;
        Runnable dwell;

        Entry(Geofence fence, PendingIntent pendingIntent, int initialTrigger) {
            this.fence = fence;
            this.pendingIntent = pendingIntent;
            this.initialTrigger = initialTrigger;
            this.expiresAt = fence.expirationDuration < 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + fence.expirationDuration;
        }
    }

    private final Context context;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Entry> entries = new ArrayList<>();
    private final LocationListener listener = this::onLocation;
    private Location lastLocation;

    GeofencingClient(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A fence whose request id is already added replaces it. The initial triggers are checked
     *  at once against the device's last location, if it has one. */
    public synchronized Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        List<String> ids = new ArrayList<>();
        for (Geofence fence : request.getGeofences()) {
            ids.add(fence.requestId);
        }
        remove(ids, null);
        if (entries.size() + ids.size() > MAX_GEOFENCES) {
            return Tasks.forException(new ApiException(new Status(1001)));
        }
        for (Geofence fence : request.getGeofences()) {
            Entry entry = new Entry(fence, pendingIntent, request.initialTrigger);
            entry.dwell = () -> dwell(entry);
            entries.add(entry);
        }
        // The passive provider asks for no fixes, so fences change state only when some other
        // request makes the device report a location; Play services watches fences by itself.
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, Runnable::run, listener);
        Location last = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        if (last != null) {
            onLocation(last);
        }
        // Returned already complete; Play services' tasks complete later, once the call reaches
        // the service.
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> removeGeofences(List<String> geofenceRequestIds) {
        remove(geofenceRequestIds, null);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> removeGeofences(PendingIntent pendingIntent) {
        remove(null, pendingIntent);
        return Tasks.forResult(null);
    }

    /** Removes the fences with one of these ids, or else those sent through this PendingIntent. */
    private void remove(List<String> ids, PendingIntent pendingIntent) {
        for (Entry entry : new ArrayList<>(entries)) {
            if (ids != null ? ids.contains(entry.fence.requestId) : entry.pendingIntent.equals(pendingIntent)) {
                handler.removeCallbacks(entry.dwell);
                entries.remove(entry);
            }
        }
        if (entries.isEmpty()) {
            locationManager.removeUpdates(listener);
        }
    }

    private synchronized void onLocation(Location location) {
        lastLocation = location;
        Map<PendingIntent, ArrayList<String>> exited = new LinkedHashMap<>();
        Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<>();
        for (Entry entry : new ArrayList<>(entries)) {
            // An expired fence goes only when the next location arrives; Play services removes it
            // once its duration passes, with or without a location.
            if (SystemClock.elapsedRealtime() > entry.expiresAt) {
                remove(Collections.singletonList(entry.fence.requestId), null);
                continue;
            }
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    entry.fence.latitude, entry.fence.longitude, distance);
            boolean inside = distance[0] <= entry.fence.radius;
            Boolean before = entry.inside;
            entry.inside = inside;
            if (before != null && before == inside) {
                continue;
            }
            // On the first location after adding, only the initial triggers asked for fire.
            int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            int initial = inside ? GeofencingRequest.INITIAL_TRIGGER_ENTER : GeofencingRequest.INITIAL_TRIGGER_EXIT;
            if ((entry.fence.transitionTypes & transition) != 0 && (before != null || (entry.initialTrigger & initial) != 0)) {
                (inside ? entered : exited).computeIfAbsent(entry.pendingIntent, k -> new ArrayList<>()).add(entry.fence.requestId);
            }
            handler.removeCallbacks(entry.dwell);
            if (inside && (entry.fence.transitionTypes & Geofence.GEOFENCE_TRANSITION_DWELL) != 0
                    && (before != null || (entry.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_DWELL) != 0)) {
                handler.postDelayed(entry.dwell, entry.fence.loiteringDelay);
            }
        }
        for (Map.Entry<PendingIntent, ArrayList<String>> event : exited.entrySet()) {
            send(event.getKey(), Geofence.GEOFENCE_TRANSITION_EXIT, event.getValue(), location);
        }
        for (Map.Entry<PendingIntent, ArrayList<String>> event : entered.entrySet()) {
            send(event.getKey(), Geofence.GEOFENCE_TRANSITION_ENTER, event.getValue(), location);
        }
    }

    /** The fence is still held and the device has stayed inside it for the loitering delay. */
    private synchronized void dwell(Entry entry) {
        if (entries.contains(entry)) {
            send(entry.pendingIntent, Geofence.GEOFENCE_TRANSITION_DWELL,
                    new ArrayList<>(Collections.singletonList(entry.fence.requestId)), lastLocation);
        }
    }

    private void send(PendingIntent pendingIntent, int transition, ArrayList<String> ids, Location location) {
        Intent event = new Intent();
        event.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
        event.putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, ids);
        event.putExtra(GeofencingEvent.EXTRA_LOCATION, location);
        try {
            pendingIntent.send(context, 0, event);
        } catch (PendingIntent.CanceledException e) {
            remove(null, pendingIntent);
        }
    }
}
