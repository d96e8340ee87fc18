package ai.cyrifen.sdk.core;

import ai.cyrifen.sdk.callbacks.CyrifenProcessCallback;
import ai.cyrifen.sdk.data.models.ConsentManagerState;
import ai.cyrifen.sdk.managers.RealmManager;
import consent.ConsentFlowManager;

import android.content.Context;
import android.database.sqlite.SQLiteFullException;
import android.location.Location;

import com.google.android.gms.common.ConnectionResult;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Process-wide singleton tying the location source, storage, geofences and dispatching together.
 * Not thread-safe.
 */
public final class LocationTracker {

    private static final String TAG = "h";
    private static LocationTracker instance;

    private LocationTracking tracker;
    private Dispatcher       dispatcher;

    private LocationInterface lastLocation;
    private boolean running;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());

    private LocationTracker() {
    }

    public static LocationTracker getInstance() {
        if (instance == null) {
            instance = new LocationTracker();
        }

        return instance;
    }

    /**
     * Only a full database is caught. The location is then dropped with a log line, and other
     * errors propagate.
     */
    private void saveLocation(Context context, LocationInterface location) {
        try {
            SqliteLocationStore sqliteStore = new SqliteLocationStore(CyrifenDatabaseHelper.getInstance(context));
            sqliteStore.store(location);
        } catch (SQLiteFullException e) {
            CyrifenLogger.log("ERROR", "Could not save location [ " + location.getLocationInfo().getLatitude() + " " + location.getLocationInfo().getLongitude() + " ], database is full");
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Must run before start() or stop(), which use tracker without a null check. It also reloads
     * lastLocation from SQLite, so the last fix survives a process restart.
     */
    public void init(Context context) {

        CyrifenLogger.init(context);

        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".init()");

        SettingsManager.init(context);

        tracker = new FusedLocationTracker();
        tracker.initLocationTracking(context);

        SqliteLocationStore sqliteStore = new SqliteLocationStore(CyrifenDatabaseHelper.getInstance(context));
        lastLocation = sqliteStore.getLastLocation();

        GeofenceManager.init(context);

        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".init()");
    }

    /**
     * Returns false only when the fix is older than the last stored timestamp. Such a fix is
     * neither saved nor recorded.
     */
    public boolean onLocationChanged (final Context context,
                                       Location location,
                                       LocationContext locationContext,
                                       boolean shouldRedrawGeofences) {

        CyrifenLogger.init(context);

        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".onLocationChanged()");

        RealmManager.init(context);
        // Persisted in preferences so the ordering check holds across process restarts. 0 means no
        // fix yet.
        long lastKnownLocationTimestamp = SharedPreferenceUtils.getInstance(context).getLongValue("last_location_timestamp", 0);

        // Ignore location updates with timestamps that are earlier than the last known
        if (location.getTime() < lastKnownLocationTimestamp) {
            CyrifenLogger.log(CyrifenLogger.NONE, "Ignoring location update because it's too old (" +
                    dateFormat.format(location.getTime()) + " < " + dateFormat.format(lastKnownLocationTimestamp) + ")");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".onLocationChanged()");
            return false;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(location.getTime());
        CyrifenLogger.log("TRACKER", "Location [ " + location.getLatitude() + " | " + location.getLongitude()  + " ] " +
                "(speed = " + location.getSpeed() + ") " +
                "received at " + dateFormat.format(calendar.getTime()) + "(" + calendar.getTimeZone().getDisplayName() + ") " +
                "from provider " + location.getProvider() + " " +
                "and context " + locationContext.getValue() + " " +
                "[Timestamp " + calendar.getTime().getTime() + "]");

        // Recovers when the process started here without init(). This also resets lastLocation
        // from storage.
        if (tracker == null) {
            CyrifenLogger.log("WARNING", "locationTracker is NULL, initialising it...");
            init(context);
        }

        if (tracker.getSettingsFlags() == null) {
            CyrifenLogger.log("WARNING", "configuration is NULL, initialising it...");
            tracker.initLocationTracking(context);
        }

        ConsentManagerState.Companion cmCompanion = ConsentManagerState.Companion;
        CyrifenLogger.log("ADVERTISING", "Transforming location, ad ID is " + cmCompanion.getStoredAdId());
        LocationInterface transformedLocation = tracker.transformLocation(
                context,
                location,
                cmCompanion.getAdvertisingInfo(),
                null);

        // The context is attached after transformation, so the stored row carries it.
        transformedLocation.getInformationFields().setLocationContext(locationContext);

        saveLocation (context, transformedLocation);

        // lastLocation advances only for strictly newer fixes that were forwarded to geofences.
        if (shouldRedrawGeofences && location.getTime() > lastKnownLocationTimestamp) {
            CyrifenLogger.log("SDK_FLOW", "Passing location update to CustomGeofenceManager");
            GeofenceManager.onLocationChanged(context, location);
            lastLocation = transformedLocation;
        } else {
            CyrifenLogger.log("WARNING", "Not passing location update to CustomGeofenceManager, because:");
            if (!shouldRedrawGeofences) {
                CyrifenLogger.log(CyrifenLogger.NONE, "shouldRedrawGeofences = false");
            }
            if (location.getTime() <= lastKnownLocationTimestamp) {
                CyrifenLogger.log(CyrifenLogger.NONE, "location.getTime() <= lastKnownLocationTimestamp");
                CyrifenLogger.log(CyrifenLogger.NONE, location.getTime() + " <= " + lastKnownLocationTimestamp);
            }
        }

        // Recorded even when geofences were skipped, so a repeated timestamp is still blocked from
        // geofences next time.
        SharedPreferenceUtils.getInstance(context).setValue("last_location_timestamp", location.getTime());
        CyrifenLogger.log("SDK_FLOW", "Setting lastKnownLocationTimestamp to " + location.getTime());

        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".onLocationChanged()");
        return true;
    }


    /**
     * Missing consent reports false and clears running. Missing Play Services reports false but
     * leaves running unchanged.
     */
    public void start(final Context context, final CyrifenProcessCallback callback) {

        CyrifenLogger.init(context);

        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".start()");

        if (!ConsentFlowManager.INSTANCE.canStartTracking()) {
            if (callback != null) {
                callback.onProcessed(false);
            }

            running = false;
            CyrifenLogger.log(CyrifenLogger.NONE, "Setting CyrifenLocationManager.running = false");

            CyrifenLogger.log("WARNING", "Can't start tracking, because the user hasn't given the required consents");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".start()");
            return;
        }

        int gpsCheckResult = PlayServicesChecker.checkPlayServices(context);
        if (gpsCheckResult != ConnectionResult.SUCCESS) {
            CyrifenLogger.log("ERROR", "Google Play Services is not available");
            if (callback != null) {
                callback.onProcessed(false);
            }
            CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".start()");
            return;
        }

        CyrifenLogger.log("SDK_FLOW", "Starting AdvertisingManager");

        CyrifenLogger.log("SDK_FLOW", "Starting LocationTracker");
        // The result arrives through this lambda rather than a return value. Services start only
        // when tracking is actually running.
        tracker.startLocationTracking(context, running -> {
                    CyrifenLogger.log(CyrifenLogger.NONE, "Setting CyrifenLocationManager.running = " + running);
                    LocationTracker.this.running = running;

                    if (running) {
                        // A new dispatcher is built on every successful start, replacing any
                        // earlier one.
                        dispatcher = new DispatchScheduler();
                        dispatcher.init(context);

                        CyrifenLogger.log("SDK_FLOW", "Starting Dispatcher");
                        dispatcher.startDispatcher(success -> CyrifenLogger.log("SDK_FLOW", "Dispatcher started"));

                        CyrifenLogger.log("SDK_FLOW", "Starting TrackingRestarter");
                        // A null config falls back to the six-hour default interval.
                        TrackingRestarter.startTrackingRestarter(SettingsManager.getSettings());

                        CyrifenLogger.log("SDK_FLOW", "Scheduling SettingsManager");
                        SettingsManager.schedule();

                        CyrifenLogger.log("SDK_FLOW", "Scheduling GeofenceNotificationManager");
                        GeofenceNotificationManager.schedule();
                        GeofenceSyncManager.sync(context, null);
                    }

                    if (callback != null) {
                        callback.onProcessed(running);
                    }
                }
        );

        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".start()");
    }

    /**
     * Also works when start() never ran in this process, because the dispatcher is created just
     * to stop it.
     */
    public void stop(Context context) {

        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".stop()");

        CyrifenLogger.log("SDK_FLOW", "Stopping LocationTracker");
        tracker.stopLocationTracking(context);

        CyrifenLogger.log("SDK_FLOW", "Stopping Dispatcher");
        if (dispatcher == null) {
            dispatcher = new DispatchScheduler();
            dispatcher.init(context);
        }
        dispatcher.stopDispatcher(context);

        CyrifenLogger.log("SDK_FLOW", "Stopping TrackingRestarter");
        TrackingRestarter.stopTrackingRestarter();

        CyrifenLogger.log("SDK_FLOW", "Stopping SettingsManager");
        SettingsManager.stop();

        running = false;
        CyrifenLogger.log(CyrifenLogger.NONE, "Setting CyrifenLocationManager.running = false");

        CyrifenLogger.log("SDK_FLOW", "Stopping CustomGeofencesManager");
        GeofenceManager.stop();

        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".stop()");
    }

    public LocationInterface getLastLocation() {
        return lastLocation;
    }
}
