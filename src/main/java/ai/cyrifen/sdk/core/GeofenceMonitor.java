package ai.cyrifen.sdk.core;

import ai.cyrifen.sdk.R;
import ai.cyrifen.sdk.callbacks.CyrifenCompletionCallback;
import ai.cyrifen.sdk.constants.CyrifenLanguage;
import ai.cyrifen.sdk.managers.RealmManager;
import app.api.ApiRoutes;
import app.api.HttpMethod;
import consent.ConfigStore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.LongSparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GeofenceMonitor {
    private static final String LOG_TAG = "f0";

    private static GeofencingClient geofencingClient;
    private static String channelId;
    private static MultiProcessStorage sharedStorage;
    private static PendingIntent geofencePendingIntent;
    private static CyrifenGeofence metaGeofence;
    private static LatLng[] metaGeofenceCorners;
    /**
     * Order is the selection, then the meta fence if any, then the current-location fence. The
     * empty-selection trim depends on the last entry.
     */
    private static List<CyrifenGeofence> monitoredGeofences = new ArrayList<>();
    private static Context appContext;
    private static long lastSelectionTime = 0;
    static final PublishSubject<BaseSdkObject> updateSubject = PublishSubject.create();
    private static final CompositeDisposable disposables = new CompositeDisposable();
    private static RequestQueue requestQueue;

    private static GeoPoint searchBox = new GeoPoint(0.0125d, 0.02d);
    private static final Double smallBoxDelta = 0.003d;
    public static final Double mediumBoxDelta = 0.01d;
    public static final Double maxRadius = 1112d;
    public static final Double minRadius = 150d;
    public static final Double defaultRadius = 200d;
    /**
     * Every id here must start with current_location_fence_cyrifen_. isSelectionChanged and
     * isCurrentLocationGeofence match on that prefix.
     */
    private static final List<String> currentLocationFenceIds = new ArrayList<String>(){{
        add("current_location_fence_cyrifen_1");
    }};
    private static final Double initialLatDelta = 0.2d;
    private static final Double initialLngDelta = 0.32d;

    static {
        // This pipeline is subscribed once, in the static initializer, and lives as long as the
        // process. Emissions on updateSubject are buffered and each one is selected and then
        // monitored on the computation scheduler. An RxJava flow ends at its first error, so each
        // emission runs in its own inner flow: a failure is logged and reported to that emission's
        // callback, and later emissions are still processed.
        disposables.add(updateSubject.toFlowable(BackpressureStrategy.BUFFER)
                .observeOn(Schedulers.computation())
                .concatMap(input -> Flowable.just(input)
                .map(GeofenceMonitor::calculateGeofenceSelection)
                .map(region -> {
                    CyrifenLogger.log("GEOFENCE", "It took " + (region.getDurationMillis() / 1000.0) + " seconds and " + region.getShrinkCount()
                    + " iterations to find " + region.getGeofences().size() + " geofences with box: ["
                    + region.getBoxDeltas().getLatitude() + ", " + region.getBoxDeltas().getLongitude() + "]");
                    monitorClosestGeofences(appContext, region);
                    return true;
                })
                .doOnError(error -> CyrifenLogger.log("ERROR","Geofence update flow failed: " + error.getMessage()))
                .onErrorReturnItem(false)
                .doOnNext(input::notifyCallback))
                .subscribeOn(Schedulers.io())
                .subscribe(result -> {
                    CyrifenLogger.log("SDK_FLOW","Geofence update flow completed " + (result ? "successfully" : "after a failure"));
                },
                    error -> {
                    CyrifenLogger.log("ERROR","Geofence update flow failed: " + error.getMessage());
                }));
    }

    /**
     * Initialisation is keyed on sharedStorage alone. A repeated call only recreates a missing
     * request queue and never rebuilds the channel or the client.
     */
    public static void initialize(final Context context) {
        if (isInitialized()) {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context);
            }
            return;
        }
        CyrifenLogger.init(context);
        CyrifenLogger.log("SDK_FLOW","Initialising " + LOG_TAG);
        appContext = context.getApplicationContext();
        sharedStorage = MultiProcessStorage.openNamed(context, "cyrifen_multi_process_storage");
        requestQueue = Volley.newRequestQueue(context);
        geofencingClient = LocationServices.getGeofencingClient(context);
        createNotificationChannel(context);
    }

    /**
     * Creates a NotificationChannel, but only on API 26+.
     * <p>
     * Notification Channel is required for Oreo and above
     *
     * @param context the {@link Context}
     */
    private static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        CyrifenLogger.log("SDK_FLOW - METHOD_START", LOG_TAG + ".createNotificationChannel()");
        // channelId includes the username, so each user gets a separate channel. Below API 26
        // channelId stays null, which NotificationCompat accepts because channels do not exist
        // there.
        channelId = "cyrifen_geofence_id_for_" + ConfigStore.getUsername();

        // Create the NotificationChannel
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager == null) {
            CyrifenLogger.log("ERROR", "Could not create notificaiton channel, notificationManager is NULL");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".createNotificationChannel()");
            return;
        }

        // Remove old channels
        List<NotificationChannel> channels = notificationManager.getNotificationChannels();
        // Every channel of the app other than channelId is deleted, including channels the host
        // app created itself. A username change yields a new channelId, and the old channel is
        // removed here.
        for (NotificationChannel channel : channels) {
            if (!channel.getId().equals(channelId)) {
                notificationManager.deleteNotificationChannel(channel.getId());
            }
        }

        CharSequence name = context.getString(R.string.notification_channel_geofences_name);
        String description = context.getString(R.string.notification_channel_geofences_description);
        // Once a channel exists, Android lets the app change only its name and description. The
        // importance set here sticks for this channelId.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        channel.setDescription(description);
        notificationManager.createNotificationChannel(channel);
        CyrifenLogger.log("SDK_FLOW","Successfully created notificaiton channel");
        CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".createNotificationChannel()");
    }

    /**
     * Initialised means the shared storage has been opened. The network queue and geofencing
     * client are created in the same call.
     */
    private static boolean isInitialized() {
        return sharedStorage != null;
    }

    private static GeofenceRegion calculateGeofenceSelection(final BaseSdkObject input) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", LOG_TAG + ".calculateGeofenceSelection()");
        lastSelectionTime = System.currentTimeMillis();
        final double latitude = input.getLocation().getLatitude();
        final double longitude = input.getLocation().getLongitude();
        final LocationInterface location = new LocationInfo(input.getLocation(), null, null, null);
        SqliteLocationStore locationStore = new SqliteLocationStore(CyrifenDatabaseHelper.getInstance(appContext));

        // The search starts from the largest box, initialLatDelta by initialLngDelta degrees either side of
        // the location, and each shrink halves it, down to smallBoxDelta, while it holds more than
        // the 97 fences that fit next to the meta and current-location fences.
        double latDelta = initialLatDelta;
        double lngDelta = initialLngDelta;
        BoundingBox box = new BoundingBox(latitude - latDelta, latitude + latDelta, longitude - lngDelta, longitude + lngDelta);
        List<CyrifenGeofence> selection = new ArrayList<>(locationStore.getGeofencesByQuery(box));
        int iterations = 0;
        while (selection.size() > 97 && latDelta / 2 >= smallBoxDelta) {
            box.shrink();
            latDelta /= 2;
            lngDelta /= 2;
            iterations++;
            selection = new ArrayList<>(locationStore.getGeofencesByQuery(box));
        }
        // Still too many in the smallest box: keep the nearest.
        if (selection.size() > 97) {
            Collections.sort(selection, (a, b) -> Double.compare(
                    GeoDistance.haversineDistance(longitude, latitude, a.getLongitude(), a.getLatitude()),
                    GeoDistance.haversineDistance(longitude, latitude, b.getLongitude(), b.getLatitude())));
            selection = new ArrayList<>(selection.subList(0, 97));
        }
        searchBox = new GeoPoint(latDelta, lngDelta);

        final List<CyrifenGeofence> geofences = selection;
        final int shrinks = iterations;
        final GeoPoint boxDeltas = searchBox;
        final long duration = System.currentTimeMillis() - lastSelectionTime;
        CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".calculateGeofenceSelection()");
        // Above 0 shrinks, fences were left outside the box, so a meta fence is needed.
        return new GeofenceRegion() {
            @Override public int getShrinkCount() { return shrinks; }
            @Override public LocationInterface getLocation() { return location; }
            @Override public List getGeofences() { return geofences; }
            @Override public long getDurationMillis() { return duration; }
            @Override public GeoPoint getBoxDeltas() { return boxDeltas; }
        };
    }

    /**
     * This returns the live array, which is replaced only when a meta fence is built.
     */
    public static LatLng[] getMetaGeofenceCorners() {
        return metaGeofenceCorners;
    }

    /**
     * This returns the live list, not a copy. Changes made by the caller change the monitored
     * state.
     */
    public static List<CyrifenGeofence> getMonitoredGeofences() {
        return monitoredGeofences;
    }

    /**
     * Monitors the selected geofences, replacing the currently monitored list if the selection changed.
     *
     * Also sets up a meta geofence and a geofence around the current location.
     *
     * @param context  The context
     * @param region The geofence selection
     */
    private static void monitorClosestGeofences(final Context context, GeofenceRegion region) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", LOG_TAG + ".monitorClosestGeofences()");
        // An empty selection leaves the client and meta fences registered. Only the
        // current-location fence is refreshed, and only when a location is known.
        boolean selectionIsEmpty = region.getGeofences().isEmpty();
        if (selectionIsEmpty) {
            CyrifenLogger.log("GEOFENCE", "Did not update monitoring, selection is empty");
            // if location is set, but no geofence is within any bounds at all, then add a fence around the current location
            if (region.getLocation() != null) {
                // With nothing monitored yet, only the current-location fence is registered. No
                // meta fence is added on this path.
                if (CollectionUtils.isEmpty(monitoredGeofences)) {
                    updateCurrentLocationGeofence(context, region);
                    CyrifenLogger.log("GEOFENCE", "Updated current location geofence");
                    CyrifenLogger.log(CyrifenLogger.NONE, "Now tracking "+monitoredGeofences.size()+" geofences");
                } else {
                    // The old current-location fence must be removed before a new one is appended.
                    // Otherwise the list would carry both.
                    geofencingClient.removeGeofences(currentLocationFenceIds)
                            .addOnSuccessListener(aVoid -> {
                                CyrifenLogger.log("GEOFENCE", "Stop listening to current location geofence");
                                // The current-location fences are trimmed from the tail of the
                                // list. This works because updateCurrentLocationGeofence always
                                // appends its fence last. Example: [a, b, meta_fence_cyrifen,
                                // current_location_fence_cyrifen_1] has size 4 and there is one
                                // id, so startRemoveIndex is 3 and only the last entry is removed.
                                int startRemoveIndex = monitoredGeofences.size() - currentLocationFenceIds.size();
                                while (monitoredGeofences.size() > startRemoveIndex) {
                                    monitoredGeofences.remove(startRemoveIndex);
                                }

                                // store normal list of geofences
                                storeCurrentMonitoredGeofences(monitoredGeofences);

                                updateCurrentLocationGeofence(context, region);
                                CyrifenLogger.log("GEOFENCE", "Updated current location geofence");
                                CyrifenLogger.log(CyrifenLogger.NONE, "Now tracking " + monitoredGeofences.size() + " geofences");
                            })
                            .addOnFailureListener(e -> CyrifenLogger.log("ERROR","Couldn't remove current location geofence: " + e.getMessage()));
                }
            }
            CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".monitorClosestGeofences()");
            return;
        }

        // Re-registering an identical selection is skipped. The comparison ignores the meta and
        // current-location fences, which change with every run.
        if (!isSelectionChanged(region, monitoredGeofences)) {
            CyrifenLogger.log("GEOFENCE", "Geofence selection is unchanged, won't restart monitoring");
            CyrifenLogger.log(CyrifenLogger.NONE, "Still tracking the same "+monitoredGeofences.size()+" geofences");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".monitorClosestGeofences()");
            return;
        }

        // remove existing geofences
        CyrifenLogger.log("SDK_FLOW","Clearing current geofences");
        // This removes every fence registered through the shared PendingIntent, whether client,
        // meta or current location. That is why all three are re-added below.
        clearGeofences(context);

        // The check runs after clearing, so when the permission is missing, no fences are left
        // registered with the client.
        if(ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //TODO: Consider calling ActivityCompat#requestPermissions here to request the missing permissions, and then overriding public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) to handle the case where the user grants the permission. See the documentation for ActivityCompat#requestPermissions for more details.
            CyrifenLogger.log("WARNING", "Can't monitor geofence because android.permission.ACCESS_FINE_LOCATION has not been granted");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".monitorClosestGeofences()");
            return;
        }

        // start monitoring the returned geofences
        CyrifenLogger.log("SDK_FLOW","Going to monitor geofences");
        // The order matters. monitorClientGeofences replaces monitoredGeofences with the
        // selection, and the next two steps append to it. The list ends up as [selection...,
        // meta?, current location], and the tail trim in the empty-selection branch relies on
        // this.
        monitorClientGeofences(context, region);
        // start monitoring the meta-geofence
        CyrifenLogger.log("SDK_FLOW","Going to update meta geofence");
        updateMetaGeofence(context, region);
        // start monitoring the current location geofence
        CyrifenLogger.log("SDK_FLOW","Going to update current location geofence");
        updateCurrentLocationGeofence(context, region);

        CyrifenLogger.log(CyrifenLogger.NONE, "Now tracking "+monitoredGeofences.size()+" geofences");
        CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".monitorClosestGeofences()");
    }

    private static boolean isSelectionChanged(GeofenceRegion region, List<CyrifenGeofence> currentFences) {
        List<CyrifenGeofence> newFences = region.getGeofences();

        boolean newFencesNull = newFences == null;
        boolean currentFencesNull = currentFences == null;

        // if one is null but not the other, they're different
        if (newFencesNull ^ currentFencesNull) {
            // When exactly one of the lists is null, the selection counts as changed.
            return true;
        }

        // if both are null, they're the same
        if (currentFences == null) {
            return false;
        }

        // Fences are filtered by the same ids that isMetaGeofence and isCurrentLocationGeofence
        // test. New helper fences must use those ids, or every run will see a changed selection.
        List<CyrifenGeofence> filteredCurrentFences = new ArrayList<>(currentFences.size());
        for (CyrifenGeofence f : currentFences) {
            boolean shouldAdd = !f.getId().equals("meta_fence_cyrifen");
            shouldAdd = shouldAdd && !f.getId().startsWith("current_location_fence_cyrifen_");
            if (shouldAdd) {
                filteredCurrentFences.add(f);
            }
        }

        return compareGeofenceLists(newFences, filteredCurrentFences) != 0;
    }

    private static int compareGeofenceLists(List<CyrifenGeofence> newer, List<CyrifenGeofence> older) {

        if (newer.size() != older.size()) {
            CyrifenLogger.log("GEOFENCE", "Geofence lists differ in size: " + newer.size() + " and " + older.size());
            return newer.size() - older.size();
        }

        // Only zero versus non-zero is used. Two's-complement subtraction is zero exactly when
        // both sums are equal, even if the subtraction overflows.
        return hashGeofenceList(newer) - hashGeofenceList(older);
    }

    /**
     * The per-fence hashes are summed, and the sum wraps on int overflow. A sum ignores order, so
     * the same fences in a different order count as unchanged. Different fences whose hash sums
     * happen to collide also count as unchanged.
     */
    private static int hashGeofenceList(List<CyrifenGeofence> list) {
        int hash = 0;
        for (CyrifenGeofence f : list) {
            String id = f.getId() + f.getLatitude() + f.getLongitude() + f.getRadius();
            hash += id.hashCode();
        }
        return hash;
    }

    /**
     * Starts monitoring the closes {@link CyrifenGeofence}s, as specified in the {@link GeofenceRegion}.
     *
     * @param context  The context
     * @param region The geofence selection
     */
    private static void monitorClientGeofences(final Context context, GeofenceRegion region) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", LOG_TAG + ".monitorClientGeofences()");
        // The region's own list is taken by reference, not copied. The meta and current-location
        // fences appended later also land in the region's geofence list.
        monitoredGeofences = region.getGeofences();
        // store monitored geofences
        storeCurrentMonitoredGeofences(monitoredGeofences);
        // set initial trigger
        GeofencingRequest.Builder geofencingRequestBuilder = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_DWELL);
        // ENTER, EXIT and DWELL all reach CyrifenReceiver through the one PendingIntent. The
        // initial ENTER|DWELL trigger reports a fence the device is already inside.
        int transition = (Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL);
        // Fences that fail to build are left out of the request but stay in monitoredGeofences and
        // in storage.
        for (CyrifenGeofence f : monitoredGeofences) {
            Geofence builtFence = buildGeofence(f, transition);
            if (builtFence != null) {
                geofencingRequestBuilder.addGeofence(builtFence);
            }
        }
        // GeofencingRequest.Builder.build() rejects a request with no geofences, so at least one
        // selected fence must build. Play services also caps one app at 100 registered geofences,
        // and that cap has to cover the selection plus the meta and current-location fences.
        startMonitoring(context, geofencingRequestBuilder.build(), "client");
        CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".monitorClientGeofences()");
    }

    /**
     * Generates a meta-geofence to help with monitoring, and starts to monitor it.
     *
     * @param context  The context
     * @param region The geofence selection
     */
    private static void updateMetaGeofence(final Context context, GeofenceRegion region) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", LOG_TAG + ".updateMetaGeofence()");

        // A meta fence is added only when the region's shrink count is above 0.
        boolean shouldMonitorMetaGeofence = region.getShrinkCount() > 0;

        if (shouldMonitorMetaGeofence) {
            // The radius is truncated by intValue() when the fence is created. For example, 1111.9
            // becomes 1111.
            Double radius = region.getBoxDeltas().getNormalizedLatitude();
            CyrifenLogger.log("GEOFENCE", "Meta geofence radius = " + radius);
            LocationInfo locationInfo = region.getLocation().getLocationInfo();
            metaGeofence = new CyrifenGeofence("meta_fence_cyrifen",
                    locationInfo.getLatitude(),
                    locationInfo.getLongitude(),
                    "",
                    new Double[][]{},
                    radius.intValue());
            storeMetaGeofence(metaGeofence);
            // also add meta geofence to list of monitored geofences
            if (monitoredGeofences == null) {
                monitoredGeofences = new ArrayList<>();
            }
            monitoredGeofences.add(metaGeofence);
            storeCurrentMonitoredGeofences(monitoredGeofences);
            // calculate the corners of the meta geofence box
            LatLng bottomLeft = new LatLng(locationInfo.getLatitude() - region.getBoxDeltas().getLatitude(),locationInfo.getLongitude() + region.getBoxDeltas().getLongitude());
            LatLng topLeft = new LatLng(locationInfo.getLatitude() + region.getBoxDeltas().getLatitude(),locationInfo.getLongitude() + region.getBoxDeltas().getLongitude());
            LatLng topRight = new LatLng(locationInfo.getLatitude() + region.getBoxDeltas().getLatitude(),locationInfo.getLongitude() - region.getBoxDeltas().getLongitude());
            LatLng bottomRight = new LatLng(locationInfo.getLatitude() - region.getBoxDeltas().getLatitude(),locationInfo.getLongitude() - region.getBoxDeltas().getLongitude());
            metaGeofenceCorners = new LatLng[]{bottomLeft, topLeft, topRight, bottomRight};

            // The meta fence listens only for EXIT. Leaving it means the device has moved away
            // from the selection's centre.
            Geofence metaGeofenceToMonitor = buildGeofence(metaGeofence, Geofence.GEOFENCE_TRANSITION_EXIT);
            if (metaGeofenceToMonitor != null) {
                // INITIAL_TRIGGER_EXIT fires at once if the device is already outside the circle
                // when it is added.
                startMonitoring(context,
                        new GeofencingRequest.Builder()
                                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT)
                                .addGeofence(metaGeofenceToMonitor)
                                .build(),
                        "meta");
            } else {
                CyrifenLogger.log("WARNING", "Can't monitor meta geofence since it is invalid");
            }
        } else {
            CyrifenLogger.log(CyrifenLogger.NONE,
                    "No need for a meta geofence, because the number of geofences is < 97");
        }
        CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".updateMetaGeofence()");
    }

    /**
     * Update the current location geofence with the coordinates of the current location
     * @param context The context
     * @param region The geofence selection
     */
    private static void updateCurrentLocationGeofence(final Context context, GeofenceRegion region) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", LOG_TAG + ".updateCurrentLocationMetaGeofences()");
        // Initial trigger 0 means no event fires on registration. Only a later EXIT reports
        // movement away from this point.
        GeofencingRequest.Builder geofencingRequestBuilder = new GeofencingRequest.Builder()
                .setInitialTrigger(0);

        // Settings must be initialised before getSettings() supplies the radius.
        SettingsManager.init(context);
        CyrifenLogger.log("SDK_FLOW", "Setting radius for current location geofence to " + SettingsManager.getSettings().getGeofenceRadius() + " meter");
        // The region must carry a location here. The non-empty path calls this without checking
        // getLocation().
        CyrifenGeofence geofenceToStart = new CyrifenGeofence(
                currentLocationFenceIds.get(0),
                region.getLocation().getLocationInfo().getLatitude(),
                region.getLocation().getLocationInfo().getLongitude(),
                null,
                new Double[][]{},
                SettingsManager.getSettings().getGeofenceRadius()
        );
        //add the current location geofence to list of monitored locations
        if (monitoredGeofences == null) {
            monitoredGeofences = new ArrayList<>();
        }
        monitoredGeofences.add(geofenceToStart);
        // store the monitored geofences again
        storeCurrentMonitoredGeofences(monitoredGeofences);

        // build the geofence
        Geofence liveLocationGeofence = buildGeofence(geofenceToStart, Geofence.GEOFENCE_TRANSITION_EXIT);
        // Adding a fence with an id that is already registered replaces it in Play services.
        // Re-adding current_location_fence_cyrifen_1 therefore moves the fence instead of
        // duplicating it.
        if (liveLocationGeofence != null) {
            geofencingRequestBuilder.addGeofence(liveLocationGeofence);
            startMonitoring(context, geofencingRequestBuilder.build(), "current location");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".updateCurrentLocationMetaGeofences()");
        } else {
            CyrifenLogger.log("WARNING", "Can't monitor current location geofence since it is invalid");
        }
    }

    private static Geofence buildGeofence(CyrifenGeofence geofence, int transitionTypes) {
        try {
            // 43200000 ms is 12 hours, after which Play services drops the fence. 300000 ms is the
            // 5-minute stay needed before DWELL fires. An IllegalArgumentException from the
            // builder (for example, no request id) returns null so callers can skip the fence.
            return new Geofence.Builder()
                    .setRequestId(geofence.getId())
                    .setCircularRegion(geofence.getLatitude(), geofence.getLongitude(), geofence.getRadius())
                    .setExpirationDuration(43200000L)
                    .setTransitionTypes(transitionTypes)
                    .setLoiteringDelay(300000)
                    .build();

        } catch (IllegalArgumentException ex) {
            CyrifenLogger.log("ERROR", ex.getMessage());
            return null;
        }
    }

    /**
     * Starts monitoring a list of geofences
     * @param context The context
     * @param geofencingRequest The geofencing requst
     * @param method The method that called this (purely for logging)
     */
    private static void startMonitoring(final Context context, GeofencingRequest geofencingRequest, String method) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", LOG_TAG + ".monitorGeofences()");
        CyrifenLogger.log("SDK_FLOW","Adding " + geofencingRequest.getGeofences().size() + " geofences (" + method + ") to geofencingClient");
        geofencingClient.addGeofences(geofencingRequest, getGeofencePendingIntent(context)).addOnSuccessListener(aVoid ->
                CyrifenLogger.log("SDK_FLOW", "Successfully monitoring " + method + " geofences"))
                .addOnFailureListener(ex ->
                        CyrifenLogger.log("ERROR", "Failed to start monitoring "+method+" geofences: " + ex.getMessage())
        );
        CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".monitorGeofences()");
    }

    private static void clearGeofences(final Context context) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", LOG_TAG + ".clearGeofences()");
        geofencingClient.removeGeofences(getGeofencePendingIntent(context))
                .addOnSuccessListener(aVoid -> {
                    CyrifenLogger.log("SDK_FLOW","Successfully stopped listening to geofences");
                })
                .addOnFailureListener(ex -> {
                    CyrifenLogger.log("ERROR","Could not remove geofences: " + ex.getMessage());
                });
        CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".clearGeofences()");
    }

    private static PendingIntent getGeofencePendingIntent(final Context context) {
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        Intent intent = new Intent(context, CyrifenReceiver.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Apps targeting API 31 or later must set a mutability flag, and the geofencing client
            // adds the event to this intent, so it is mutable. The intent is cached, so every add
            // call reuses one PendingIntent identity, and that lets clearGeofences remove all
            // fences by it.
            geofencePendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            geofencePendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return geofencePendingIntent;
    }

    /**
     * Shows an Cyrifen notification.
     *
     * @param ctx      the app context
     * @param geofence the {@link CyrifenGeofence} to be shown
     */
    public static void showNotificationForGeofence(final Context ctx, final CyrifenGeofence geofence, final CyrifenCompletionCallback completionCallback) {
        showNotificationForGeofenceWithFlag(ctx, geofence, false, completionCallback);
    }

    /**
     * Shows an Cyrifen notification.
     *
     * @param ctx      the app context
     * @param geofence the {@link CyrifenGeofence} to be shown
     */
    public static void showNotificationForGeofenceWithFlag(final Context ctx, final CyrifenGeofence geofence, boolean createPlacesOnFailure, final CyrifenCompletionCallback completionCallback) {
        // Offline, the notification comes from stored data and is counted locally. Online, the
        // same local eligibility is checked first, and only then is the server asked for the
        // notification to show.
        CyrifenLogger.log("SDK_FLOW - METHOD_START", LOG_TAG + ".showNotificationForGeofence()");
        RealmManager.init(ctx);
        GeofenceNotificationManager.init(ctx);

        if (!ApiRequestUtils.isNetworkAvailable(ctx)) {
            CyrifenLogger.log("NETWORK", "No network available, can't fetch online notification for geofence with ID " + geofence.getId());
            showOfflineNotification(ctx, geofence, completionCallback);
            CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".showNotificationForGeofence()");
            return;
        }

        String adId;
        try {
            // getStoredAdId throws IllegalStateException before AdvertisingManager is initialised.
            // One init and retry is attempted, and a second failure propagates.
            adId = AdvertisingManager.getStoredAdId();
        } catch (IllegalStateException ex) {
            CyrifenLogger.log("ERROR", "AdvertisingManager not initialised: " + ex.getMessage());
            AdvertisingManager.init(ctx);
            adId = AdvertisingManager.getStoredAdId();
        }

        // No request is sent without an ad ID or when ad tracking is limited. This reports false.
        if (TextUtils.isEmpty(adId) || AdvertisingManager.isAdTrackingLimited()) {
            CyrifenLogger.log("WARNING", "No valid ad ID, won't fetch online notification");
            notifyCallback(completionCallback, false);
            CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".showNotificationForGeofence()");
            return;
        }

        Long[] notificationIds = geofence.getExtractedNotificationIds();
        if (notificationIds == null || notificationIds.length == 0) {
            CyrifenLogger.log("NOTIFICATION", "No notifications for geofence");
            // No notifications for this geofence is a normal outcome, so it reports true.
            notifyCallback(completionCallback, true);
            CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".showNotificationForGeofence()");
            return;
        }

        // check if we have stored data for the notifications
        LongSparseArray<ScheduledNotification> dataNotifications = GeofenceNotificationManager.getNotificationsByIds(notificationIds);
        if (dataNotifications == null || dataNotifications.size() == 0) {
            CyrifenLogger.log("NOTIFICATION", "No notifications in storage for geofence");
            notifyCallback(completionCallback, true);
            CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".showNotificationForGeofence()");
            return;
        }

        boolean shouldFetchOnline =
                shouldFetchOnlineNotification(ctx, new Date(), notificationIds, dataNotifications);
        if (!shouldFetchOnline) {
            CyrifenLogger.log("NOTIFICATION", "No suitable notification for showing, won't fetch online");
            notifyCallback(completionCallback, false);
            CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".showNotificationForGeofence()");
            return;
        }

        CyrifenUserManager.init(ctx);

        // This guarantees sharedStorage for the signing headers and a request queue for add().
        initialize(ctx);

        // URL parameters for the request
        final HashMap<String, String> urlParams = new HashMap<>();
        urlParams.put("ad_id", adId);

        final JSONObject body = buildGeofenceTriggerBody(geofence);

        JsonObjectRequest request;
        request = new JsonObjectRequest(Request.Method.POST,
                ApiRoutes.geofenceTrigger.getUrl(urlParams), body,
                response -> {
                    CyrifenLogger.logNetworkResponse(HttpMethod.POST,
                            "geofences/:ad_id/trigger", response, false);
                    processGeofenceTriggerResponse(ctx, response, completionCallback);
                },
                error -> {
                    CyrifenLogger.logNetworkError(HttpMethod.POST,
                            "geofences/:ad_id/trigger", error);
                    notifyCallback(completionCallback, false);
                }) {
            @Override
            public Map<String, String> getHeaders() {
                // The signature covers the MD5 of body.toString(), and JsonObjectRequest sends
                // that same string. body must not change after the request is built, or the hash
                // no longer matches the bytes sent.
                return ApiRequestUtils.getHeaders(sharedStorage, "POST",
                        getBodyContentType(), ApiRequestUtils.base64Md5Hex(body.toString()),
                        ApiRoutes.geofenceTrigger.getPath(urlParams));
            }
        };

        // The timeout is 20000 ms with one retry. Volley grows the timeout by the backoff
        // multiplier, so 1.0 makes the retry wait 40000 ms. That is up to about 60 s before the
        // error callback.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
        CyrifenLogger.logNetworkRequest(HttpMethod.POST,
                "geofences/:ad_id/trigger", body, false);
        requestQueue.add(request);
        CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".showNotificationForGeofence()");
        return;
    }

    /**
     * Builds the POST body with the language, the notification ids and the geofence id.
     *
     * @param geofence The {@link CyrifenGeofence}
     * @return the request body
     */
    private static JSONObject buildGeofenceTriggerBody(CyrifenGeofence geofence) {
        JSONObject body = new JSONObject();
        try {
            if (TextUtils.isEmpty(geofence.getNids())) {
                // On Android, JSONObject.put with a null value removes the key. The body sent is
                // therefore {} and has no "data" entry.
                body.put("data", null);
                return body;
            }

            CyrifenLanguage languageToUse = CyrifenUserManager.getUser().getLanguage();

            // Note that the voliley JsonRequest takes a JsonObject as body
            if (languageToUse != null) {
                body.put("lang", languageToUse.getCode());
            }
            body.put("nids", geofence.getNids());
            body.put("id", geofence.getId());
        } catch (JSONException e) {
            CyrifenLogger.log("JSON_ERROR", LOG_TAG + ".getRequestBodyForGeofenceTrigger(): " + e.getMessage());
            e.printStackTrace();
        }
        return body;
    }

    private static void processGeofenceTriggerResponse(final Context ctx, final JSONObject response, final CyrifenCompletionCallback completionCallback) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", LOG_TAG + ".processGeofenceTriggerResponse()");
        CyrifenLogger.init(ctx);
        // A missing "data" element means the server returned nothing to show. This reports false.
        if (response == null || response.isNull("data")) {
            CyrifenLogger.log("WARNING", "Could not process geofence notification, response is NULL (eg. actual error or when notification was already shown earlier) or missing 'data' element");
            notifyCallback(completionCallback, false);
            CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".processGeofenceTriggerResponse()");
            return;
        }

        try {
            final ScheduledNotification notification = ScheduledNotification.fromJsonSafe(response.getJSONObject("data"));

            int localId = showNotification(ctx, notification);
            // 0 is the only value showNotification uses for "not shown".
            if (localId == 0) {
                notifyCallback(completionCallback, false);
                return;
            }

            // A notification is logged only after it is displayed, so only shown notifications
            // count toward the daily limit and frequency.
            GeofenceNotificationManager.getNotificationLog().recordNotification(notification.getNotificationId(), new Date());
            GeofenceNotificationManager.storeNotificationLog();
            CyrifenLogger.log("NOTIFICATION", "NOTIFICATION - Showing notification with Cyrifen id " + notification.getNotificationId() + " [ " + notification.getTitle() + " | " + notification.getMessage() + " ]");
            CyrifenLogger.log(CyrifenLogger.NONE, "System notification ID = " + localId);
            notifyCallback(completionCallback, true);
        } catch (JSONException e) {
            CyrifenLogger.log("JSON_ERROR", "Failed to parse notification: " + e.getMessage());
            e.printStackTrace();
            notifyCallback(completionCallback, false);
        }
        CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".processGeofenceTriggerResponse()");
    }

    /**
     * Show the notification for the given notification data
     *
     * @param ctx          the context
     * @param notification The {@link ScheduledNotification} that will be shown
     */
    private static int showNotification(final Context ctx, final ScheduledNotification notification) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", LOG_TAG + ".showNotification()");
        if (sharedStorage == null) {
            CyrifenLogger.log("NOTIFICATION", "Can't showNotification, storage not initialised");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".showNotification()");
            return 0;
        }
        CyrifenLogger.log("SDK_FLOW", "Showing notification " + notification);
        int notificationId = sharedStorage.getInt("last_notification_id", 2335);
        // The counter starts at 2335 when nothing is stored, so the first ID is 2336. At
        // Integer.MAX_VALUE it wraps to negative values. 0 is skipped because callers read a 0
        // return as "not shown". Example: a stored -1 becomes 0 and then 1.
        if (++notificationId == 0) {
            notificationId++;
        }

        int notificationColor;
        if (notification != null && notification.getBrandColour() != null) {
            // The brand colour must be in a format Color.parseColor accepts, for example
            // "#RRGGBB". Any other string throws IllegalArgumentException.
            notificationColor = Color.parseColor(notification.getBrandColour());// set color of notification
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The theme-aware getColor overload exists only from API 23.
                notificationColor = ctx.getResources().getColor(R.color.cyrifen_default_notification_color, null);
            } else {
                notificationColor = ctx.getResources().getColor(R.color.cyrifen_default_notification_color);
            }
        }

        // setContentIntent may receive null. The notification is then shown without a tap action.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx, channelId)
                .setAutoCancel(true)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getMessage())
                .setDefaults(Notification.DEFAULT_SOUND)
                .setSmallIcon(getNotificationIcon())
                // Set Color of notification ICON
                .setColor(notificationColor)
                // Set Category of notification
                .setCategory(Notification.CATEGORY_PROMO)
                .setGroup(channelId)
                .setContentIntent(createNotificationAction(ctx, String.valueOf(notification.getNotificationId()), notification.getData()));

        Notification notif = notificationBuilder.build();

        // Each notification gets a fresh ID, so earlier ones are not replaced.
        NotificationManagerCompat.from(ctx).notify(notificationId, notif);
        // Store the new notification ID, so we don't use it again
        sharedStorage.putInt("last_notification_id", notificationId).commit();
        CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".showNotification()");
        return notificationId;
    }

    /**
     * Service fallback for when internet is not available.
     *
     * Checks storage for a notification for the geofence and will show it.
     *
     * If no internet, and no data notification, this will result in no notification.
     *
     * @param ctx      the app context
     * @param geofence the entered geofence
     */
    private static void showOfflineNotification(final Context ctx,
                                                 final CyrifenGeofence geofence,
                                                 final CyrifenCompletionCallback completionCallback) {
        // This is used when there is no network. The interaction is recorded locally below because
        // the server never saw this trigger.
        CyrifenLogger.log("SDK_FLOW - METHOD_START", LOG_TAG + ".showOfflineNotification()");
        if (ctx == null) {
            CyrifenLogger.log("NOTIFICATION", "Can't showOfflineNotification, context is NULL");
            notifyCallback(completionCallback, false);
            CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".showOfflineNotification()");
            return;
        }

        // initialize opens storage, which showNotification needs before it can display anything.
        initialize(ctx);
        if (geofence == null) {
            CyrifenLogger.log("NOTIFICATION", "Can't showOfflineNotification, geofence is NULL");
            notifyCallback(completionCallback, false);
            CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".showOfflineNotification()");
            return;
        }

        Long[] notificationIds = geofence.getExtractedNotificationIds();
        if (notificationIds == null || notificationIds.length == 0) {
            CyrifenLogger.log("NOTIFICATION", "No notifications for geofence");
            notifyCallback(completionCallback, true);
            CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".showOfflineNotification()");
            return;
        }

        // check if we have stored data for the notifications
        LongSparseArray<ScheduledNotification> dataNotifications = GeofenceNotificationManager.getNotificationsByIds(notificationIds);
        if (dataNotifications == null || dataNotifications.size() == 0) {
            CyrifenLogger.log("NOTIFICATION", "No notifications in storage for geofence");
            notifyCallback(completionCallback, true);
            CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".showOfflineNotification()");
            return;
        }

        Date now = new Date();
        ScheduledNotification toShow = findSuitableNotification(ctx, now, notificationIds, dataNotifications);
        if (toShow == null) {
            CyrifenLogger.log("NOTIFICATION", "No suitable notification found in storage for geofence");
            notifyCallback(completionCallback, true);
            CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".showOfflineNotification()");
            return;
        }

        // 0 means nothing was displayed. The log and the interaction are then left untouched.
        int nid = showNotification(ctx, toShow);
        if (nid != 0) {
            GeofenceNotificationManager.getNotificationLog().recordNotification(toShow.getNotificationId(), now);
            GeofenceNotificationManager.storeNotificationLog();
            // when offline we add an interact that a notification has been received
            CyrifenLogger.log("SDK_FLOW",
                    "Adding interact for offline notification with nid " + toShow.getNotificationId());
            boolean addedSuccessfully = InteractionUploader.addNotification(toShow.getNotificationId());
            if (addedSuccessfully) {
                CyrifenLogger.log("SDK_FLOW", "Successfully added interaction");
            } else {
                CyrifenLogger.log("WARNING", "Failed to add interaction");
            }
            notifyCallback(completionCallback, true);
        } else {
            notifyCallback(completionCallback, false);
        }
        CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".showOfflineNotification()");
    }

    /**
     * Check if we can fetch an online notification by geofence or not.
     *
     * Will use the given ID's and data array for sanity checking
     *
     * Checks:
     * - Number of notifications seen, compared to the daily maximum from the settings.
     * - TimeConstraints
     *
     * @param ctx               the context
     * @param now               the current date
     * @param notificationIds   the notification ids of the geofence
     * @param dataNotifications the stored notifications by id
     * @return {@code true} if can show, {@code false} otherwise
     */
    private static boolean shouldFetchOnlineNotification(final Context ctx,
                                                         final Date now,
                                                         final Long[] notificationIds,
                                                         final LongSparseArray<ScheduledNotification> dataNotifications) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", LOG_TAG + ".shouldFetchOnlineNotification()");
        SettingsManager.init(ctx);
        GeofenceNotificationManager.init(ctx);
        int maxNotificationsPerDay = SettingsManager.getSettings().getMaxNotificationsPerDay();

        // get log
        NotificationCountStore countStore = GeofenceNotificationManager.getNotificationLog();
        // check if we have a log, and are not at the limit
        if (countStore == null) {
            // A missing log blocks the online fetch. The offline path instead starts from an empty
            // log.
            CyrifenLogger.log(CyrifenLogger.NONE, "No notification log in storage, returning false");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".shouldFetchOnlineNotification()");
            return false;
        }

        CyrifenLogger.log(CyrifenLogger.NONE, "Notification log = " + countStore.toString());

        // With maxNotificationsPerDay at 0 or below this is always true, so nothing is ever shown.
        if (countStore.getCountForDate(now) >= maxNotificationsPerDay) {
            CyrifenLogger.log("NOTIFICATION",
                    "User has reached the daily notification limit");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".shouldFetchOnlineNotification()");
            return false;
        }

        // find notification we have not seen yet, that is within the time constraints
        for (Long nid : notificationIds) {
            CyrifenLogger.log("SDK_FLOW", "Checking notification ID " + nid);
            long idValue = nid;
            int dataIndex = dataNotifications.indexOfKey(idValue);
            if (dataIndex < 0) {
                CyrifenLogger.log(CyrifenLogger.NONE, "No notification in storage for ID " + idValue);
                continue;
            }

            ScheduledNotification notificationData = dataNotifications.get(idValue);

            // Notifications outside their active time window are skipped for this trigger but can
            // qualify on a later one.
            if (!notificationData.isActiveOn(now)) {
                CyrifenLogger.log(CyrifenLogger.NONE, "Timing " + NotificationCountStore.TIME_FORMAT.format(now) + " doesn't fit notification timings: " + notificationData.toString());
                continue;
            }

            String prevDatetime = countStore.findMostRecentDate(idValue, now);
            CyrifenLogger.log(CyrifenLogger.NONE, "Previous notification date = " + prevDatetime);

            // if we have no date, then this is the first time we see this notification, return true
            if (prevDatetime == null) {
                CyrifenLogger.log("SDK_FLOW", "Found suitable notification: " + notificationData);
                CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".shouldFetchOnlineNotification()");
                return true;
            }

            // check frequency relative to the date of the previous one

            // if it is 0, skip to next id, since we don't want to repeat it
            if (notificationData.getFrequency() <= 0) {
                // A frequency of 0 or below means the notification is shown at most once, ever.
                CyrifenLogger.log(CyrifenLogger.NONE, "Notification already shown once [frequency = "+notificationData.getFrequency()+"]");
                continue;
            }

            // If the stored date does not parse, daysBetween returns Integer.MIN_VALUE. That is
            // below any positive frequency, so the notification is skipped.
            long dateDifferenceDays = daysBetween(now, prevDatetime);
            CyrifenLogger.log(CyrifenLogger.NONE, "dayDifference = " + dateDifferenceDays);

            // Days are counted in whole elapsed days, not calendar days. With frequency 3, a
            // notification last shown 2.9 days ago gives 2 and is skipped. At 3.0 days or more it
            // is eligible again.
            if (dateDifferenceDays >= notificationData.getFrequency()) {
                CyrifenLogger.log("SDK_FLOW", "Found suitable notification: " + notificationData);
                CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".shouldFetchOnlineNotification()");
                return true;
            } else {
                CyrifenLogger.log(CyrifenLogger.NONE, "Notification already shown " +
                        "too recently [frequency = " + notificationData.getFrequency() + ", " +
                        "shown " + dateDifferenceDays + " days ago]");
            }
        }

        CyrifenLogger.log("SDK_FLOW", "No suitable notification found");
        CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".shouldFetchOnlineNotification()");
        return false;
    }

    /**
     * Find a suitable notification for showing.
     * <p>
     * Will use the given ID's and data array for sanity checking
     *
     * Checks:
     * - Number of notifications seen, compared to the daily maximum from the settings.
     * - TimeConstraints
     *
     * @param ctx               the context
     * @param now               the current date
     * @param notificationIds   the notification ids of the geofence
     * @param dataNotifications the stored notifications by id
     * @return the {@link ScheduledNotification} if found, {@code null}
     */
    private static ScheduledNotification findSuitableNotification(final Context ctx,
                                                                  final Date now,
                                                                  final Long[] notificationIds,
                                                                  final LongSparseArray<ScheduledNotification> dataNotifications) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", LOG_TAG + ".findSuitableNotification()");
        SettingsManager.init(ctx);
        GeofenceNotificationManager.init(ctx);
        int maxNotificationsPerDay = SettingsManager.getSettings().getMaxNotificationsPerDay();

        // get log
        NotificationCountStore countStore = GeofenceNotificationManager.getNotificationLog();
        // check if we have a log, and are not at the limit
        if (countStore == null) {
            // Unlike shouldFetchOnlineNotification, a missing log does not block the offline
            // path. The fresh store counts 0 for today and is not saved here.
            CyrifenLogger.log(CyrifenLogger.NONE, "No notification log in storage, creating a new one");
            countStore = new NotificationCountStore();
        }

        CyrifenLogger.log(CyrifenLogger.NONE, "Notification log = " + countStore.toString());

        if (countStore.getCountForDate(now) >= maxNotificationsPerDay) {
            CyrifenLogger.log("NOTIFICATION",
                    "User has reached the daily notification limit");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".findSuitableNotification()");
            return null;
        }

        // find notification we have not seen yet, that is within the time constraints
        for (Long nid : notificationIds) {
            CyrifenLogger.log("SDK_FLOW","Checking notification ID " + nid);
            long idValue = nid;
            int dataIndex = dataNotifications.indexOfKey(idValue);
            if (dataIndex < 0) {
                CyrifenLogger.log(CyrifenLogger.NONE,"No notification in storage for ID " + idValue);
                continue;
            }

            ScheduledNotification notificationData = dataNotifications.get(idValue);

            if (!notificationData.isActiveOn(now)) {
                CyrifenLogger.log(CyrifenLogger.NONE,"Timing " + NotificationCountStore.TIME_FORMAT.format(now) + " doesn't fit notification timings: "  + notificationData.toString());
                continue;
            }

            String prevDatetime = countStore.findMostRecentDate(idValue, now);
            CyrifenLogger.log(CyrifenLogger.NONE,"Previous notification date = " + prevDatetime);

            // if we have no date, then this is the first time we see this notification, return it
            if (prevDatetime == null) {
                CyrifenLogger.log("SDK_FLOW","Found suitable notification: " + notificationData);
                CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".findSuitableNotification()");
                return notificationData;
            }

            // check frequency relative to the date of the previous one

            // if it is 0, skip to next id, since we don't want to repeat it
            if (notificationData.getFrequency() <= 0) {
                CyrifenLogger.log(CyrifenLogger.NONE,"Notification already shown once [frequency = "+notificationData.getFrequency()+"]");
                continue;
            }

            long dateDifferenceDays = daysBetween(now, prevDatetime);
            CyrifenLogger.log(CyrifenLogger.NONE,"dayDifference = " + dateDifferenceDays);

            if (dateDifferenceDays >= notificationData.getFrequency()) {
                CyrifenLogger.log("SDK_FLOW","Found suitable notification: " + notificationData);
                CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".findSuitableNotification()");
                return notificationData;
            } else {
                CyrifenLogger.log(CyrifenLogger.NONE,"Notification already shown " +
                        "too recently [frequency = " + notificationData.getFrequency() + ", " +
                        "shown " + dateDifferenceDays + " days ago]");
            }
        }

        CyrifenLogger.log("SDK_FLOW","No suitable notification found");
        CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".findSuitableNotification()");
        return null;
    }

    private static int getNotificationIcon() {
        // The host app can override the icon by storing a resource ID under
        // client_notification_icon. Callers must ensure sharedStorage is open.
        return sharedStorage.getInt("client_notification_icon", R.mipmap.ic_cyrifen_notification);
    }

    private static PendingIntent createNotificationAction(Context ctx, String notificationId, String notificationData) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", LOG_TAG + ".createNotificationAction()");
        CyrifenLogger.log("SDK_FLOW","Creating action for notification ID " + notificationId);
        // With no target class, the app's launch intent is used. An explicit class that no
        // activity resolves also falls back to the launch intent.
        String targetClass = ConfigStore.getNotificationTargetClass();
        String packageName = ConfigStore.getNotificationTargetPackage();
        CyrifenLogger.log(CyrifenLogger.NONE,"targetClass = " + targetClass + " | packageName = " + packageName);

        // Without a package name, no intent can be built and the notification gets no tap action.
        if (TextUtils.isEmpty(packageName)) {
            CyrifenLogger.log("ERROR", "Can't create notification action, packageName is empty");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".createNotificationAction()");
            return null;
        }

        PackageManager packageManager = ctx.getPackageManager();

        Intent contentIntent;
        if (TextUtils.isEmpty(targetClass)) {
            CyrifenLogger.log("WARNING", "targetClass is empty, trying to use launch intent");
            contentIntent = packageManager.getLaunchIntentForPackage(packageName);
            if (contentIntent == null) {
                CyrifenLogger.log("ERROR", "Can't create notification action, targetClass is empty and launchIntent is NULL");
                CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".createNotificationAction()");
                return null;
            }
        } else {
            contentIntent = new Intent();
            contentIntent.setClassName(packageName, targetClass);
            CyrifenLogger.log("SDK_FLOW","Successfully created PendingIntent for notification action");
        }


        putNotificationExtras(notificationId, contentIntent, notificationData);

        // MATCH_DEFAULT_ONLY checks whether the explicit class resolves to an activity that can be
        // started.
        if (packageManager.queryIntentActivities(contentIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            CyrifenLogger.log("SDK_FLOW","PendingIntent is usable");
        } else {
            CyrifenLogger.log("WARNING","PendingIntent is unusable, trying to use launch intent");
            contentIntent = packageManager.getLaunchIntentForPackage(packageName);
            if (contentIntent == null) {
                CyrifenLogger.log("ERROR","No launch intent found for package " + packageName);
                CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".createNotificationAction()");
                return null;
            }
            CyrifenLogger.log(CyrifenLogger.NONE,"Launch intent is usable");
            // The launch intent is a new Intent object, so flags and extras must be applied again.
            putNotificationExtras(notificationId, contentIntent, notificationData);
        }
        CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".createNotificationAction()");
        // Apps targeting API 31 or later must pass a mutability flag. FLAG_IMMUTABLE exists only
        // from API 23. The request code is the notification's own id and the extras are updated,
        // so each notification opens with its own id and data.
        return PendingIntent.getActivity(ctx,
                notificationId.hashCode(),
                contentIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void putNotificationExtras(String notificationId, Intent intent, String notificationData) {
        // The activity opens in a new task, and any existing task for it is cleared first.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // These extra keys are what the receiving activity reads to identify the tapped
        // notification.
        intent.putExtra("notification_id_geofence_cyrifen", notificationId);
        intent.putExtra("notification_data_geofence_cyrifen", notificationData);
    }

    public static boolean isMetaGeofence(CyrifenGeofence geofence) {
        return geofence != null && "meta_fence_cyrifen".equals(geofence.getId());
    }

    public static boolean isCurrentLocationGeofence(CyrifenGeofence geofence) {
        // This matches any id with the prefix, not only the single id in currentLocationFenceIds.
        return (geofence != null && !TextUtils.isEmpty(geofence.getId()) && geofence.getId().startsWith("current_location_fence_cyrifen_"));
    }

    /**
     * Callbacks are optional on these paths, and a null callback is ignored.
     */
    private static void notifyCallback(final CyrifenCompletionCallback completionCallback,
                                       final boolean completed) {
        if (completionCallback != null) {
            completionCallback.onCompleted(completed);
        }
    }

    /**
     * Convert a string representing a date, to a {@link Date} object, and produces {@code null} on
     * error.
     *
     * @param date the string representation of the date
     * @return the new date, or {@code null}
     */
    private static Date parseDate(String date) {
        // A string that cannot be parsed returns null. daysBetween turns that into
        // Integer.MIN_VALUE.
        try {
            return NotificationCountStore.DATE_FORMAT.parse(date);
        } catch (final ParseException e) {
            // sweep this under the carpet
        }
        return null;
    }

    /**
     * get the difference of two dates in full days, produces Integer.MIN_VALUE on error
     *
     * @param dateA the first date (this will be the bigger one)
     * @param dateB the seconds date string (this will be the smaller one)
     * @return the difference of two dates in full days
     */
    private static long daysBetween(Date dateA, String dateB) {
        Date dateBObj = parseDate(dateB);
        if (dateBObj == null) {
            return Integer.MIN_VALUE;
        }

        long diff = dateA.getTime() - dateBObj.getTime();
        // Integer division truncates toward zero. A difference of 1.9 days gives 1. A dateB half a
        // day after dateA gives 0, not -1.
        return diff / DateUtils.DAY_IN_MILLIS;
    }

    private static void storeMetaGeofence(CyrifenGeofence geofence) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", LOG_TAG + ".storeMetaGeofence()");
        if (sharedStorage == null) {
            CyrifenLogger.log("ERROR", "Can't store meta geofence, storage not initalised");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".storeMetaGeofence()");
            return;
        }

        if (geofence == null) {
            // Storing null clears the saved meta fence.
            sharedStorage.putString("cyrifen_geofences_meta", null).commit();
            CyrifenLogger.log("STORAGE - DATA", "Stored meta geofence: NULL");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".storeMetaGeofence()");
            return;
        }

        String json = geofence.getJson().toString();
        sharedStorage.putString("cyrifen_geofences_meta", json).commit();

        CyrifenLogger.log("STORAGE - DATA", "Stored meta geofence: " + json);
        CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".storeMetaGeofence()");
    }

    /**
     * Store the currently monitored geofences
     *
     * @param geofences the monitored geofences
     */
    private static void storeCurrentMonitoredGeofences(List<CyrifenGeofence> geofences) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", LOG_TAG + ".storeCurrentMonitoredGeofences()");
        if (sharedStorage == null) {
            CyrifenLogger.log("ERROR", "Can't store monitored geofences, storage not initialised");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".storeCurrentMonitoredGeofences()");
            return;
        }

        if (geofences == null) {
            sharedStorage.putString("cyrifen_geofences_current", null).commit();
            CyrifenLogger.log("STORAGE - DATA", "Stored monitored geofences: NULL");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".storeCurrentMonitoredGeofences()");
            return;
        }
        JSONArray json = new JSONArray();

        for (CyrifenGeofence geofence : geofences) {
            // Null entries are dropped. The saved list also includes the meta and current-location
            // fences, in list order.
            if (geofence != null) {
                json.put(geofence.getJson());
            }
        }
        String jsonString = json.toString();

        // This overwrites the whole saved list on each call. It is never merged with the stored
        // one.
        sharedStorage.putString("cyrifen_geofences_current", jsonString).commit();

        CyrifenLogger.log("STORAGE - DATA", "Stored "+json.length()+" monitored geofences");
        CyrifenLogger.log("SDK_FLOW - METHOD_END", LOG_TAG + ".storeCurrentMonitoredGeofences()");
    }
}
