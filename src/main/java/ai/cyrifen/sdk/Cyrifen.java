package ai.cyrifen.sdk;

import ai.cyrifen.sdk.callbacks.CyrifenCompletionCallback;
import ai.cyrifen.sdk.callbacks.CyrifenProcessCallback;
import ai.cyrifen.sdk.callbacks.CyrifenResultCallback;
import ai.cyrifen.sdk.constants.CyrifenLanguage;
import ai.cyrifen.sdk.constants.ConsentState;
import ai.cyrifen.sdk.constants.ConsentType;
import ai.cyrifen.sdk.core.CyrifenGeofence;
import ai.cyrifen.sdk.core.CyrifenLogger;
import ai.cyrifen.sdk.core.CyrifenUserManager;
import ai.cyrifen.sdk.core.AdvertisingManager;
import ai.cyrifen.sdk.core.CampaignInteraction;
import ai.cyrifen.sdk.core.ConsentManager;
import ai.cyrifen.sdk.core.GeofenceMonitor;
import ai.cyrifen.sdk.core.GeofenceNotificationManager;
import ai.cyrifen.sdk.core.InteractionUploader;
import ai.cyrifen.sdk.core.LocationContext;
import ai.cyrifen.sdk.core.LocationInterface;
import ai.cyrifen.sdk.core.LocationTracker;
import ai.cyrifen.sdk.core.Meta;
import ai.cyrifen.sdk.core.MetaCallback;
import ai.cyrifen.sdk.core.MultiProcessStorage;
import ai.cyrifen.sdk.core.RightsApi;
import ai.cyrifen.sdk.core.SettingsManager;
import ai.cyrifen.sdk.core.WorkManagerInitializer;
import ai.cyrifen.sdk.data.exceptions.UninitialisedException;
import ai.cyrifen.sdk.data.models.CyrifenConfiguration;
import ai.cyrifen.sdk.data.models.CyrifenFeatureSwitch;
import ai.cyrifen.sdk.data.models.ConsentManagerState;
import ai.cyrifen.sdk.data.models.TriggeredGeofence;
import ai.cyrifen.sdk.managers.RealmManager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.DrawableRes;
import androidx.core.app.ActivityCompat;

import app.storage.SettingsStore;

import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import consent.ConfigStore;
import consent.ConsentFlowManager;


import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Cyrifen {
    private static final String TAG = "Cyrifen";

    /**
     * Internal extra value key
     */
    public static final String GEOFENCE_NOTIFICATION_ID = "notification_id_geofence_cyrifen";
    /**
     * Internal extra value key
     */
    public static final String GEOFENCE_NOTIFICATION_DATA = "notification_data_geofence_cyrifen";

    /**
     * Assigned once and never cleared. Both initialize overloads return early when it is already
     * set, so the first call wins and later configurations are ignored.
     */
    private static Cyrifen INSTANCE;

    /**
     * Whether the consent flow is forced. Set by {@link #forceStartTracking} and cleared by
     * {@link #startTracking} and {@link #startAfterReboot}. Initial value is false
     */
    static boolean FORCE_CONSENTS = false;

    /**
     * Null until internalStartTracking sets it. All failure branches check for null before
     * reporting false.
     */
    private CyrifenProcessCallback processCallback;
    private MultiProcessStorage storage;

    private Cyrifen(Context context) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "Creating Cyrifen instance");
        // WorkManager must be up before the managers queue work through WorkManager.getInstance().
        WorkManagerInitializer.initWorkManager(context);
        RealmManager.init(context);
        AdvertisingManager.init(context);
        SettingsManager.init(context);
        GeofenceNotificationManager.init(context);
        CyrifenUserManager.init(context);
        InteractionUploader.init(context);
        RightsApi.init(context);
        storage = MultiProcessStorage.openNamed(context, "cyrifen_multi_process_storage");
        CyrifenLogger.log("SDK_FLOW - METHOD_END", "Creating Cyrifen instance");
    }

    /**
     * Initialize the Cyrifen SDK with the given configuration.
     * @param context The context (eg an instance of Activity).
     * @param configuration Your Cyrifen Configuration.
     */
    public static void initialize(Context context, CyrifenConfiguration configuration) {
        if (INSTANCE != null) {
            return;
        }

        CyrifenLogger.init(context);
        CyrifenLogger.log("SDK_FLOW", "App was opened by user");

        if(!ConfigStore.isValid(configuration)) {
            CyrifenLogger.log("WARNING", "The configuration is invalid, initialisation failed. Cyrifen will not run.");
            return;
        }

        // A missing app version does not stop initialisation. Only the version specific kill
        // switch is unavailable.
        if(configuration.getAppVersion() == null) {
            CyrifenLogger.log("WARNING", "App version not set. Version specific kill switch not available.");
            Log.w("Cyrifen SDK", "App version not set. Version specific kill switch not available.");
            Log.i("Cyrifen SDK", "Use CyrifenConfiguration.withAppVersion(String) to set your app version.");
        }

        // Logs the state of every feature switch once per initialisation.
        for(CyrifenFeatureSwitch featureSwitch : CyrifenFeatureSwitch.values()) {
            CyrifenLogger.log(CyrifenLogger.NONE, featureSwitch.name() + " feature switch is " + (configuration.isFeatureSwitchEnabled(featureSwitch) ? "enabled" : "disabled"));
        }

        // The constructor finishes every manager init before the instance is assigned.
        // checkInitialized therefore passes only once all of them have run. An invalid
        // configuration returns earlier and leaves INSTANCE null.
        INSTANCE = new Cyrifen(context);

        // The target package is written into the caller's configuration object before it is saved,
        // so the stored copy carries it. The background overload of initialize reloads that stored
        // copy.
        String packageName = context.getApplicationContext().getPackageName();
        configuration.withNotificationTargetPackage(packageName);
        ConfigStore.saveConfiguration(configuration);

        ConsentFlowManager.INSTANCE.init(context);

        // The upload runs with a null callback, so its result is not reported. Both initialize
        // overloads end with it.
        InteractionUploader.upload(null);
    }

    /**
     * Initialize the Cyrifen SDK using the previously saved configuration (used after boot or from a service).
     * DO NOT USE unless you know what you are doing.
     * @param context The context (eg an instance of Activity).
     */
    public static void initialize(Context context) {
        if (INSTANCE != null) {
            return;
        }

        CyrifenLogger.init(context);
        CyrifenLogger.log("SDK_FLOW", "App was opened after boot or by service");

        INSTANCE = new Cyrifen(context);
        ConsentFlowManager.INSTANCE.init(context);

        // The instance is already assigned at this point. An invalid stored configuration clears
        // it again, so later checkInitialized calls fail.
        CyrifenConfiguration configuration = ConfigStore.loadConfiguration();
        if (!ConfigStore.isValid(configuration)) {
            CyrifenLogger.log("WARNING", "The configuration is invalid, initialisation failed. Cyrifen will not run.");
            INSTANCE = null;
            return;
        }

        InteractionUploader.upload(null);
    }

    private static boolean isInitialized() {
        return INSTANCE != null;
    }

    private static void checkInitialized() throws IllegalStateException {
        if(isInitialized()) {
            return;
        }
        throw new IllegalStateException("Cyrifen has not yet been initialised.");
    }

    /**
     * Use this with {@link Cyrifen#setOnLocationUpdateCallback(LocationUpdateCallback)}
     */
    public interface LocationUpdateCallback {
    }

    /**
     * Not used anymore.
     */
    public static LocationUpdateCallback onLocationUpdateCallback;

    /**
     * Get the last known location of the user.
     * @return The location.
     */
    public static LocationInterface getLastLocation() {
        return LocationTracker.getInstance().getLastLocation();
    }

    /**
     * Get the set search box.
     *
     * @return A LatLng array with the points indicating the search box.
     */
    public static LatLng[] getSearchBox() {
        return GeofenceMonitor.getMetaGeofenceCorners();
    }

    /**
     * Get the monitored geofences
     * @return the list of geofences currently monitored, an empty list if there are none
     */
    public static List<CyrifenGeofence> getCurrentGeofences() {
        // Returns a new empty list when the monitored list is null or empty, so callers never
        // receive null from this method.
        if(CollectionUtils.isEmpty(GeofenceMonitor.getMonitoredGeofences())) {
            return new ArrayList<>(0);
        }
        return GeofenceMonitor.getMonitoredGeofences();
    }

    /**
     * Does nothing, location update callbacks are not used anymore.
     * @param callback Ignored.
     */
    public static void setOnLocationUpdateCallback(LocationUpdateCallback callback) {
    }

    /**
     * Does nothing, location update callbacks are not used anymore.
     */
    public static void removeOnLocationUpdateCallback() {
    }

    /**
     * Check if a geofence is the meta fence
     * @param geofence to check
     * @return  returns true or false
     */
    public static boolean isMetaFence(CyrifenGeofence geofence) {
        return GeofenceMonitor.isMetaGeofence(geofence);
    }

    /**
     * Check if a geofence is the current location fence
     * @param geofence to check
     * @return  returns true or false
     */
    public static boolean isCurrentLocationFence(CyrifenGeofence geofence) {
        return GeofenceMonitor.isCurrentLocationGeofence(geofence);
    }

    /**
     * Should be called when the {@link android.app.Activity#onResume} lifecycle is called
     * <p/>
     * If tracking is allowed and a location permission is granted, the current location is requested
     * and passed on to the location tracker.
     * @param context The context (eg an instance of Activity).
     */
    public static void onResume(Context context) {
        CyrifenLogger.init(context);
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "Cyrifen.onResume()");
        // Checked before permissions, so nothing is requested while tracking is not allowed.
        if(!ConsentManagerState.Companion.canTrack()) {
            CyrifenLogger.log("SDK_FLOW", "Don't fetch last location because canTrack() is false");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", "Cyrifen.onResume()");
            return;
        }
        // Either fine or coarse permission is enough. The request is skipped only when both are
        // missing.
        if(ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            CyrifenLogger.log(CyrifenLogger.NONE, "Don't fetch last location because fine and coarse location aren't granted");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", "Cyrifen.onResume()");
            return;
        }
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
        // No cancellation token is passed, so the request cannot be cancelled from here.
        fusedLocationProviderClient.getCurrentLocation(
                LocationRequest.PRIORITY_HIGH_ACCURACY,
                null
        ).addOnSuccessListener((Location location) -> {
            // The success callback can deliver null when no current fix is available. That case is
            // logged and dropped.
            if (location == null) {
                CyrifenLogger.log(CyrifenLogger.NONE, "Last location is null");
                CyrifenLogger.log("SDK_FLOW - METHOD_END", "Cyrifen.onResume()");
                return;
            }
            CyrifenLogger.log("SDK_FLOW", "Received last location");
            LocationTracker.getInstance().onLocationChanged(context, location, LocationContext.getLocationContext(), true);
            CyrifenLogger.log("SDK_FLOW - METHOD_END", "Cyrifen.onResume()");
        });
    }

    /**
     * Should be called only in one place, a Service or BroadcastReceiver dealing with
     * {@link android.content.Intent#ACTION_BOOT_COMPLETED}.
     * <p>
     * Starts tracking only if a start had previously been requested
     * and {@link consent.ConsentFlowManager#isConsentGranted(Context)} is true.
     * </p>
     *
     * @param context The context (eg an instance of Activity).
     */
    public static void startAfterReboot(Context context) {
        // Cleared first so a reboot never reuses a forced flow from an earlier call in this
        // process.
        FORCE_CONSENTS = false;
        CyrifenLogger.init(context);
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".startAfterReboot()");

        initialize(context);
        try {
            checkInitialized();
        } catch (IllegalStateException e) {
            CyrifenLogger.log("ERROR", e.getMessage());
            return;
        }

        CyrifenLogger.log("STORAGE", "Dumping MultiProcessStorage");
        CyrifenLogger.log("STORAGE - DATA", INSTANCE.storage.dumpFile());

        // A start must have been requested before reboot and consent must still be granted.
        // Otherwise nothing starts, and no callback is reported either way.
        if (!ConsentManagerState.Companion.isStartRequested()) {
            CyrifenLogger.log(CyrifenLogger.NONE, "No start requested");
            return;
        }
        if (!ConsentFlowManager.INSTANCE.isConsentGranted(context)) {
            CyrifenLogger.log("WARNING", "Can't restart Cyrifen from background, user interaction required");
            return;
        }

        // Goes straight to the settings step and skips the ad id and consent background steps.
        // processCallback is null in a freshly created instance, so failures on this path report
        // nothing.
        INSTANCE.checkSettingsFromBackground(context);
        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".startAfterReboot()");
    }

    /**
     * Starts Cyrifen tracking.
     * This will run the consent flow first. Location tracking will start only if it succeeds.
     * @param activity The activity from which this method is called.
     * @param callback Receives whether starting the tracking succeeded
     */
    public static void startTracking(Activity activity, CyrifenProcessCallback callback) {
        CyrifenLogger.init(activity.getApplicationContext());
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".startTracking()");

        // Reset before internalStartTracking reads the flag. A forced start earlier in the process
        // therefore does not carry over into a normal start.
        FORCE_CONSENTS = false;
        internalStartTracking(activity, callback);

        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".startTracking()");
    }

    /**
     * See {@link Cyrifen#startTracking(Activity, CyrifenProcessCallback)}
     */
    public static void startTracking(Activity activity) {
        startTracking(activity, null);
    }

    /**
     * Starts Cyrifen tracking with the consent flow forced.
     * @param activity The activity from which this method is called.
     * @param callback Receives whether starting the tracking succeeded
     */
    public static void forceStartTracking(Activity activity, CyrifenProcessCallback callback) {
        CyrifenLogger.init(activity.getApplicationContext());
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".forceStartTracking()");
        FORCE_CONSENTS = true;
        internalStartTracking(activity, callback);

        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".forceStartTracking()");
    }

    /**
     * See {@link Cyrifen#forceStartTracking(Activity, CyrifenProcessCallback)}
     */
    public static void forceStartTracking(Activity activity) {
        forceStartTracking(activity, null);
    }

    /**
     * <p>
     * 1. Checks if Cyrifen has been initialised. </br>
     * 2. Passes the {@link Cyrifen#FORCE_CONSENTS} flag to the consent flow and starts it.</br>
     * 3. When the consent flow succeeds, continues with {@link Cyrifen#checkSettings}.</br>
     * </p>
     */
    private static void internalStartTracking(Activity activity, CyrifenProcessCallback callback) {
        try {
            checkInitialized();
        } catch (IllegalStateException e) {
            CyrifenLogger.log("ERROR", e.getMessage());
            return;
        }

        // The callback is stored before the flow starts because every later async step reports to
        // this field. That covers the settings check and the tracker start, not only the consent
        // result. Each call replaces the previous callback, and null is allowed.
        INSTANCE.processCallback = callback;
        ConsentFlowManager consentFlowManager = ConsentFlowManager.INSTANCE;
        // The force flag must be handed over before startTracking begins the flow. The static flag
        // is read here, so callers set it first.
        consentFlowManager.forceAskConsents(FORCE_CONSENTS);

        try {
            consentFlowManager.startTracking(activity, ok -> {
                if(ok) {
                    INSTANCE.checkSettings(activity);
                } else {
                    if(callback != null) {
                        callback.onProcessed(false);
                    }
                }
            });
        } catch (UninitialisedException e) {
            CyrifenLogger.log("ERROR", "UninitialisedException: " + e.getMessage());
            if(callback != null) {
                callback.onProcessed(false);
            }
        }
    }

    /**
     * Checks the ad id from background, then continues with {@link Cyrifen#checkConsentsFromBackground}.
     */
    private void checkAdIdFromBackground(Context context) {
        CyrifenLogger.init(context);
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".checkAdIdFromBackground()");
        // Background chain: ad id, then consents, then settings, then location manager. Any step
        // that reports false ends the chain and reports false to processCallback.
        AdvertisingManager.startFromBackground(context, ok -> {
            if(!ok) {
                if(processCallback != null) {
                    processCallback.onProcessed(false);
                }
                return;
            }
            checkConsentsFromBackground(context);
        });
        // Logged as soon as the callback is registered, which can be before the async check
        // completes.
        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".checkAdIdFromBackground()");
    }

    /**
     * Checks the consents from background, then continues with {@link Cyrifen#checkSettingsFromBackground}.
     */
    private void checkConsentsFromBackground(Context context) {
        CyrifenLogger.init(context);
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".checkConsentsFromBackground()");
        ConsentManager.startFromBackground(context, ok -> {
            if(!ok) {
                if(processCallback != null) {
                    processCallback.onProcessed(false);
                }
                return;
            }
            checkSettingsFromBackground(context);
        });
        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".checkConsentsFromBackground()");
    }

    /**
     * Internal use only.
     * Initialises the RealmManager, checks the settings and then starts the location manager.
     */
    private void checkSettings(Activity activity) {
        CyrifenLogger.init(activity.getApplicationContext());
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".checkSettings()");
        // Realm is initialised again with the activity before the settings are read. Only the
        // foreground path does this.
        RealmManager.init(activity);
        // On success nothing is reported here. The result is reported through processCallback,
        // which is passed to LocationTracker.start.
        SettingsManager.start(ok -> {
            if (!ok) {
                if (processCallback != null) {
                    processCallback.onProcessed(false);
                }
                return;
            }
            // The notification manager is started only on the foreground path.
            // checkSettingsFromBackground goes straight to the location manager.
            GeofenceNotificationManager.start();
            startLocationManager(activity);
        });
        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".checkSettings()");
    }

    /**
     * Internal use only. Background counterpart of checkSettings(): checks the settings and then
     * starts the location manager from background.
     */
    private void checkSettingsFromBackground(Context context) {
        CyrifenLogger.init(context);
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".checkSettingsFromBackground()");
        SettingsManager.start(ok -> {
            if(!ok) {
                if(processCallback != null) {
                    processCallback.onProcessed(false);
                }
                return;
            }
            startLocationManagerFromBackground(context);
        });
        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".checkSettingsFromBackground()");
    }

    /**
     * Internal use only.
     * Initialises the location manager and starts the tracking.
     */
    private void startLocationManager(Activity activity) {
        CyrifenLogger.init(activity.getApplicationContext());
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".startLocationManager()");
        if (!initLocationManager(activity.getApplicationContext())) {
            CyrifenLogger.log("WARNING", "CyrifenLocationManager could not be initialised");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".startLocationManager()");
            return;
        }
        // The shared tracker is given the application context, which outlives the activity. It is
        // always initialised before it is started.
        LocationTracker.getInstance().start(activity.getApplicationContext(), processCallback);
        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".startLocationManager()");
    }

    /**
     * Internal use only.
     * Same as {@link Cyrifen#startLocationManager}, but started from background with a Context.
     */
    private void startLocationManagerFromBackground(Context context) {
        CyrifenLogger.init(context);
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".startLocationManagerFromBackground");
        if (!initLocationManager(context)) {
            CyrifenLogger.log("WARNING", "CyrifenLocationManager could not be initialised");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".startLocationManagerFromBackground");
            return;
        }
        LocationTracker.getInstance().start(context.getApplicationContext(), processCallback);
        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".startLocationManagerFromBackground");
    }

    /**
     * Initialises the location manager with the given context.
     * @return Always true
     */
    private boolean initLocationManager(Context context) {
        LocationTracker tracker = LocationTracker.getInstance();
        tracker.init(context);
        return true;
    }

    /**
     * Ends the Cyrifen location updates and consents checking.
     * @param context The context to be used internally.
     */
    public static void stopTracking(Context context) {
        CyrifenLogger.init(context);
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".stopTracking()");
        // Only a running tracker is stopped. If it is not running, the stored start flag is left
        // unchanged.
        if (isTrackingEnabled()) {
            CyrifenLogger.log(CyrifenLogger.NONE, "Tracking was enabled, stopping...");
            // The start flag is cleared first, then the consent flow is stopped, then the tracker.
            INSTANCE.storeStopped();
            ConsentFlowManager.INSTANCE.stopTracking();
            LocationTracker.getInstance().stop(context);
            CyrifenLogger.log(CyrifenLogger.NONE, "Stopped");
        } else {
            CyrifenLogger.log(CyrifenLogger.NONE, "Tracking was not enabled, no need to stop");
        }
        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".stopTracking()");
    }

    /**
     * Checks if Cyrifen location updates are started.
     * @return Returns false if tracking is not running or the location manager is not initialised, true otherwise.
     */
    public static boolean isTrackingEnabled() {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".isTrackingEnabled()");

        try {
            // isRunning throws IllegalStateException while the tracker is not initialised. That
            // case is reported as not tracking.
            boolean trackingEnabled = LocationTracker.getInstance().isRunning();
            CyrifenLogger.log(CyrifenLogger.NONE, "Cyrifen is " + (trackingEnabled ? "" : "NOT ") + "tracking");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".isTrackingEnabled()");
            return trackingEnabled;
        } catch (IllegalStateException e) {
            CyrifenLogger.log("ERROR", "IllegalStateException: " + e.getMessage());
            CyrifenLogger.log("WARNING", "Could not check tracking status, LocationManager is not initialised");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".isTrackingEnabled()");
            return false;
        }
    }

    /**
     * Checks if Cyrifen location updates are started, initialising the location manager if needed.
     * @return Returns false if tracking is not running, true otherwise.
     */
    public static boolean isTrackingEnabled(Context context) {
        CyrifenLogger.init(context);
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".isTrackingEnabled(context)");
        try {
            boolean trackingEnabled = LocationTracker.getInstance().isRunning();
            CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".isTrackingEnabled(context)");
            return trackingEnabled;
        } catch (IllegalStateException e) {
            CyrifenLogger.log("ERROR", "IllegalStateException: " + e.getMessage());
            if (INSTANCE != null) {
                CyrifenLogger.log("WARNING", "Cyrifen.INSTANCE != null");
                CyrifenLogger.log(CyrifenLogger.NONE, "Initialising LocationManager");
                // Retries through the no-argument overload. That overload catches the exception
                // itself, so a second failure returns false rather than recursing.
                INSTANCE.initLocationManager(context);
                boolean trackingEnabled = isTrackingEnabled();
                CyrifenLogger.log(CyrifenLogger.NONE, "Cyrifen is " + (trackingEnabled ? "" : "NOT ") + "tracking");
                return trackingEnabled;
            } else {
                CyrifenLogger.log("WARNING", "Could not check tracking status, LocationManager is not initialised");
                CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".isTrackingEnabled()");
                return false;
            }
        }
    }

    /**
     * Checks if the Cyrifen was started (not necessary if is running or is waiting to run)
     * @return Returns true if a start was requested, false otherwise.
     */
    public static boolean isTrackingStarted(Context context) {
        // Realm must be initialised before the stored state is read. The result can be true while
        // nothing is running, for example while waiting for consent.
        RealmManager.init(context);
        return ConsentManagerState.Companion.isStartRequested();
    }

    /**
     * Get the debug log.
     * @return Returns the log stored on the device.
     */
    public static String getLog() {
        // Any IllegalStateException from the logger yields placeholder text instead of propagating
        // to the caller.
        try {
            return CyrifenLogger.getDebugLog();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return "<Could not get debug log>";
        }
    }

    /**
     * Clears the debug log.
     */
    public static void clearLog() {
        // Any IllegalStateException from the logger is printed and swallowed.
        try {
            CyrifenLogger.removeDebugLog();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks if the consent flow is forced.
     * @return The current value of forceConsents.
     */
    public static boolean isForceConsents() {
        // Returns true only after forceStartTracking, until the next startTracking or
        // startAfterReboot.
        CyrifenLogger.log("SDK_FLOW", TAG + ".isForceConsents() = " + FORCE_CONSENTS);
        return FORCE_CONSENTS;
    }

    /**
     * Starts the consent flow manually.
     * @param activity main activity in which the flow should take place.
     * @param runnable callback once flow has ended.
     */
    public static void askConsents(Activity activity, Runnable runnable) {
        CyrifenLogger.init(activity.getApplicationContext());
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".askConsents()");
        CyrifenLogger.log(CyrifenLogger.NONE, "Start consent flow manually");
        // Does not require Cyrifen to be initialised and goes directly to the consent flow
        // manager.
        ConsentFlowManager.INSTANCE.checkAdIdAndContinue(activity, runnable);
        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".askConsents()");
    }

    /**
     * Get consent state from SDK. The GDPR consent state is returned, whatever the consent type.
     * @param activity which will be used internally to initialise Realm.
     * @param consentType consent which should be considered.
     * @return consent state.
     */
    public static ConsentState getConsentState(Activity activity, ConsentType consentType) {
        RealmManager.init(activity);
        // consentType is ignored and the GDPR state is always returned. Realm must be initialised
        // before the read.
        return ConsentManagerState.Companion.getConsentState(sdk.enums.ConsentType.GDPR);
    }

    /**
     * Update consent in the SDK with the given {@link ConsentState}.
     * <p>
     * Updating the consent doesn’t start or stop tracking. Call {@link #startTracking} or
     * {@link #stopTracking} for that.
     * </p>
     * <p>
     * {@link ConsentType#LOCATION} updates the in-app location consent, any other type updates the GDPR consent.
     * </p>
     *
     * @param activity which will be used internally to initialise Realm.
     * @param consentType consent which should be updated.
     * @param consentState new consent state for the consentType.
     * @param completionCallback callback called once the update was handed over.
     */
    public static void updateConsent(Activity activity, ConsentType consentType, ConsentState consentState, CyrifenCompletionCallback completionCallback) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".updateConsent()");
        RealmManager.init(activity);

        sdk.enums.ConsentType consentCategory;
        // LOCATION maps to the in-app location consent and every other type maps to GDPR. A null
        // consentType throws NullPointerException from the switch.
        switch (consentType) {
            case LOCATION:
                consentCategory = sdk.enums.ConsentType.IN_APP_LOCATION;
                break;
            default:
                consentCategory = sdk.enums.ConsentType.GDPR;
                break;
        }
        ConsentFlowManager.INSTANCE.init(activity);
        // Any state other than ACCEPTED is pushed as refused. No callback is passed to the push,
        // so its outcome is not observed.
        ConsentFlowManager.INSTANCE.pushConsentsToServer(consentCategory, consentState == ConsentState.ACCEPTED, null);
        // Always reports true right after handing over, whatever the push result.
        // completionCallback must not be null.
        completionCallback.onCompleted(true);
        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".updateConsent()");
    }

    /**
     * Update the in-app location consent in the SDK with the given {@link ConsentState}, whatever the consent type.
     *
     * @param activity which will be used internally to initialise Realm.
     * @param consentType consent which should be updated.
     * @param consentState new consent state.
     * @param completionCallback callback called once the update was stored.
     */
    public static void updatePermission(Activity activity, ConsentType consentType, ConsentState consentState, CyrifenCompletionCallback completionCallback) {
        RealmManager.init(activity);
        // consentType is ignored here. Any state other than ACCEPTED is stored as refused.
        // completionCallback must not be null.
        ConsentManagerState.Companion.updateAppConsent(sdk.enums.ConsentType.IN_APP_LOCATION, consentState == ConsentState.ACCEPTED);
        completionCallback.onCompleted(true);
    }

    /**
     * Stops tracking and resets the stored consent state.
     */
    public static void resetConsents(Activity activity) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".resetConsents()");
        RealmManager.init(activity);
        Context appContext = activity.getApplicationContext();
        // Tracking is stopped before the state is reset.
        stopTracking(appContext);
        ConsentManagerState.Companion.resetState();
        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".resetConsents()");
    }

    /**
     * Sets the language to be used to show texts to users.
     * @param lang The user's language (one of {CyrifenLanguage#values}). Default is {@link CyrifenLanguage#EN}
     */
    public static void setLanguage(String lang) {
        try {
            checkInitialized();
        } catch (IllegalStateException e) {
            CyrifenLogger.log("ERROR", e.getMessage());
            return;
        }
        // Null or empty falls back to the device language, lower-cased before lookup. An
        // unsupported language falls back to EN instead of failing.
        if (TextUtils.isEmpty(lang)) {
            lang = Locale.getDefault().getLanguage();
        }
        CyrifenLanguage cyrifenLang;
        try {
            cyrifenLang = CyrifenLanguage.fromLanguage(lang.toLowerCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            cyrifenLang = CyrifenLanguage.EN;
        }
        // The CyrifenLanguage overload repeats the initialisation check.
        setLanguage(cyrifenLang);
    }

    /**
     * Sets the language to be used to show texts to users.
     * @param cyrifenLang The user's CyrifenLanguage.
     */
    public static void setLanguage(CyrifenLanguage cyrifenLang) {
        try {
            checkInitialized();
        } catch (IllegalStateException e) {
            CyrifenLogger.log("ERROR", e.getMessage());
            return;
        }
        CyrifenUserManager.setLanguage(cyrifenLang);
    }

    /**
     * Sets the icon resource to be used to show geofence triggered notifications.
     * @param icon The drawable resource of the icon that will be used (e.g. R.drawable.your_small_icon).
     * */
    public static void setNotificationIcon(@DrawableRes int icon) {
        try {
            checkInitialized();
        } catch (IllegalStateException e) {
            CyrifenLogger.log("ERROR", e.getMessage());
            return;
        }
        // Stored in the multi-process storage opened by the constructor, not held in memory.
        INSTANCE.storage.putInt("client_notification_icon", icon).commit();
    }

    /**
     * @deprecated use {@link #interact(CampaignInteraction, CyrifenCompletionCallback)} instead
     * */
    @Deprecated
    public static void interact(String group, String campaign, String touchPoint, CyrifenCompletionCallback callback) {
        // Wraps the three strings in a CampaignInteraction; each may be null and is passed as is.
        interact(new CampaignInteraction().withGroup(group).withCampaign(campaign).withTouchPoint(touchPoint), callback);
    }

    /**
     * Interact with a campaign. Use this method to let Cyrifen know when a campaign was viewed or interacted with by the user.
     * @param campaignInteraction a CampaignInteraction object, containing all data to be uploaded.
     * @param callback CyrifenCompletionCallback that will receive the result.
     */
    public static void interact(CampaignInteraction campaignInteraction, CyrifenCompletionCallback callback) {
        try {
            // When not initialised, the method returns without calling the callback. Callers
            // waiting on it get no result. The same holds for getSegments and getMeta.
            checkInitialized();
        } catch (IllegalStateException e) {
            CyrifenLogger.log("ERROR", e.getMessage());
            return;
        }
        InteractionUploader.add(campaignInteraction, callback);
    }

    /**
     * Gets the currently set user segments.
     * @param callback an CyrifenResultCallback that receives a String array with the current user's segments.
     */
    public static void getSegments(CyrifenResultCallback<String[]> callback) {
        try {
            checkInitialized();
        } catch (IllegalStateException e) {
            CyrifenLogger.log("ERROR", e.getMessage());
            return;
        }
        CyrifenUserManager.getSegments(callback);
    }

    public static void getMeta(MetaCallback metaCallback) {
        try {
            checkInitialized();
        } catch (IllegalStateException e) {
            CyrifenLogger.log("ERROR", e.getMessage());
            return;
        }
        CyrifenUserManager.getMeta(metaCallback);
    }

    public static void setMeta(String name, String value) {
        try {
            checkInitialized();
        } catch (IllegalStateException e) {
            CyrifenLogger.log("ERROR", e.getMessage());
            return;
        }
        Meta meta = new Meta(name, value);
        CyrifenUserManager.setMeta(meta);
    }

    public static void setMeta(Meta... metas) {
        try {
            checkInitialized();
        } catch (IllegalStateException e) {
            CyrifenLogger.log("ERROR", e.getMessage());
            return;
        }
        CyrifenUserManager.setMeta(metas);
    }

    /**
     * Invoke a data subject right.
     * @param right The right to invoke.
     * @param email The email address to be used for the request.
     */
    public static void invokeRight(String right, String email) {
        // There is no initialisation check here. RightsApi.init runs in the constructor.
        RightsApi.invokeRight(right, email);
    }

    /**
     * This returns an ArrayList of triggered geofences.<br/>
     * In order to enable this functionality, you need to set {@link CyrifenConfiguration#withTriggeredGeofenceTracking(boolean)} to true.
     * @return An ArrayList of TriggeredGeofences. Returns an empty list if {@link CyrifenConfiguration#isTrackingTriggeredGeofences()} is false.
     */
    public static ArrayList<TriggeredGeofence> getTriggeredGeofences() {
        // The configuration is loaded on every call, so a changed setting takes effect without
        // restarting.
        boolean isTriggeredGeofences = ConfigStore.loadConfiguration().isTrackingTriggeredGeofences();
        if (!isTriggeredGeofences) {
            // A new empty list is returned when tracking of triggered geofences is off. The stored
            // entries are not read.
            return new ArrayList();
        }
        // Copied into a new list, so changes by the caller do not affect the stored entries.
        return new ArrayList<>(TriggeredGeofence.Companion.getAll(true));
    }

    private void storeStartRequested() {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".storeStartRequested()");
        // Uses the same "state.startRequested" key that storeStopped sets to false.
        SettingsStore.saveBooleanSetting("state.startRequested", true);
        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".storeStartRequested()");
    }

    private void storeStopped() {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".storeStopped()");
        SettingsStore.saveBooleanSetting("state.startRequested", false);
        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".storeStopped()");
    }

    private boolean isStartRequested() {
        // Defaults to false when the key has never been stored.
        return SettingsStore.getBooleanSetting("state.startRequested", false);
    }
}
