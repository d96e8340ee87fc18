/*
 * Keeps a local copy of scheduled geofence notifications: it fetches them over HTTP with Volley,
 * saves them as a JSON array in multi-process storage, and indexes them in memory by notification
 * ID. init must run first, because a non-null storage is the initialisation flag and
 * ensureInitialised throws without it. start reads stored data and fetches from the server only
 * when nothing is stored, while getNotificationsByIds and the notification-log accessors read the
 * shared static state. schedule and scheduleFetch queue WorkManager jobs: a one-off delayed
 * scheduling task and a daily fetch.
 */
package ai.cyrifen.sdk.core;

import ai.cyrifen.sdk.callbacks.CyrifenCompletionCallback;
import app.api.ApiRoutes;
import app.api.HttpMethod;
import app.config.ApiConfig;
import app.storage.SettingsStore;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.LongSparseArray;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that helps with Geofence Notifications related tasks.
 */
public class GeofenceNotificationManager {
    /**
     * logTag is also the Volley request tag, so cancelPendingRequests cancels exactly the requests
     * that fetchNotifications queued.
     */
    private static final String logTag = "d0";

    private static final GeofenceNotificationManager instance =
        new GeofenceNotificationManager();
    private static MultiProcessStorage storage = null;
    private static RequestQueue requestQueue = null;
    private static NotificationCountStore notificationLog = null;
    /**
     * Maps each notification ID to an ArrayList of the ScheduledNotification entries that share
     * that ID; null until loadNotifications or a fetch has indexed data.
     */
    private static LongSparseArray notifications = null;

    /**
     * Ensure that this class is initialised.
     *
     * @param context The context on which to operate
     */
    public static void init(Context context) {
        // The first call starts the dependencies, opens storage and creates the queue; later calls
        // only recreate the request queue if it is null, so calling init again is cheap.
        if(!isInitialised()) {
            // Dependencies
            CyrifenLogger.init(context);
            CyrifenLogger.log("SDK_FLOW", "Initialising " + logTag);
            AdvertisingManager.init(context);
            CyrifenUserManager.init(context);
            PeriodicSync.init(context);

            // Storage
            storage = MultiProcessStorage.openNamed(context, "cyrifen_multi_process_storage");

            // Setup the request queue
            requestQueue = Volley.newRequestQueue(context);
        } else {
            if (requestQueue == null) {
                // Setup the request queue if it hasn't been already
                requestQueue = Volley.newRequestQueue(context);
            }
        }
    }

    /**
     * Whether this class has been initialised.
     *
     * @return true if it has been initialised, false otherwise
     */
    private static boolean isInitialised() {
        // Only storage marks initialisation, so requestQueue can still be null here;
        // fetchNotifications checks the queue on its own.
        return (storage != null);
    }

    private static void ensureInitialised() {
        if(isInitialised()) return;

        CyrifenLogger.log("ERROR", "GeofenceNotificationManager has not yet been initialised.");
        // Any storage access before init stops here with an IllegalStateException instead of
        // reaching a null storage.
        throw new IllegalStateException("GeofenceNotificationManager has not yet been initialised.");
    }

    // Singleton
    static GeofenceNotificationManager getInstance() {
        // The singleton exists because fetchNotifications and its helpers are instance methods;
        // everything else is static.
        return instance;
    }

    /**
     * Start the process of receiving Geofence Notifications.
     */
    public static void start()
    {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", logTag + ".start()");
        CyrifenLogger.log("SDK_FLOW", "Loading offline geofence notifications");

        // Load GeofenceNotification data from storage
        loadNotifications();

        // If no notifications data exists yet, load some
        if(notifications == null || notifications.size() == 0) {
            CyrifenLogger.log("STORAGE", "No notifications in storage");

            CyrifenLogger.log("SDK_FLOW", "Fetching offline geofence notifications from server");
            // The fetch is asynchronous, so start returns before this callback runs; a successful
            // response stores and indexes the data itself, and the callback only logs the outcome
            // and the current index.
            instance.fetchNotifications((boolean wasSuccess) -> {
                CyrifenLogger.log("SDK_FLOW", "Fetching " + (wasSuccess ? "succeeded" : "failed"));
                CyrifenLogger.log("STORAGE", "Notifications = ");
                logStoredNotifications();
            });
        }

        CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".start()");
    }

    /**
     * Returns a new map from each requested ID to the first ScheduledNotification stored under it
     * and leaves out IDs with no match; null or empty input, or no stored data, gives an empty
     * map. Example: IDs {5, 9} with only 5 stored give a one-entry map keyed 5.
     */
    public static LongSparseArray getNotificationsByIds(Long[] notificationIds) {
        if(notificationIds == null || notificationIds.length == 0)
        {
            return new LongSparseArray();
        }
        // Ensure notifications are loaded
        loadNotifications();
        // loadNotifications re-reads and re-indexes storage on every call, but it leaves the
        // previous in-memory index untouched when the stored string is empty or fails to parse.
        if (notifications == null || notifications.size() == 0) {
            return new LongSparseArray();
        }

        LongSparseArray result = new LongSparseArray();

        // Find matching notifications
        for(Long id: notificationIds) {
            ArrayList matches = (ArrayList)notifications.get(id);
            if(matches != null && !matches.isEmpty()) {
                // Add only the first match
                result.put(id, (ScheduledNotification)matches.get(0));
            }
        }

        return result;
    }

    /**
     * The log is loaded only once; after that the cached object is returned and changed in memory,
     * and changes reach storage only through storeNotificationLog.
     */
    public static NotificationCountStore getNotificationLog() {
        // Load the notification log from storage
        if(notificationLog == null) {
            loadNotificationLog();

            // If no data was loaded, create a new one
            if(notificationLog == null) notificationLog = new NotificationCountStore();
        }

        return notificationLog;
    }

    // MARK: Storage

    private static void storeNotifications(ArrayList notifications) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", logTag + ".storeNotifications()");
        ensureInitialised();

        // The whole list is written as one JSON array string, replacing any earlier value under
        // this key.
        storage.putString("cyrifen_geofence_notifications", JsonModel.toJsonObjectArray(notifications).toString())
                .commit();
        CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".storeNotifications()");
    }

    private static void loadNotifications() {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", logTag + ".loadNotifications()");
        ensureInitialised();

        // With an empty default, a missing key and a stored empty string take the same
        // early-return path.
        String jsonString = storage.getString("cyrifen_geofence_notifications", "");

        if(jsonString == null || jsonString.isEmpty()) {
            CyrifenLogger.log("STORAGE", "No offline geofence notifications in storage");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".loadNotifications()");
            return;
        }
        else {
            try {
                JSONArray jsonArray = new JSONArray(jsonString);
                ArrayList<ScheduledNotification> notifications =
                        JsonModel.<ScheduledNotification>loadObjectList(jsonArray, new ArrayList<ScheduledNotification>(), ScheduledNotification.class);

                // Indexing replaces the in-memory map with the parsed list.
                indexNotifications(notifications);
            } catch (JSONException e) {
                CyrifenLogger.log("JSON_ERROR", "Failed to parse GeofenceNotifications from storage: " + e.getMessage());
                e.printStackTrace();
            }
        }

        CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".loadNotifications()");
    }

    private static void indexNotifications(ArrayList<ScheduledNotification> notifications) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", logTag + ".loadNotifications(ArrayList<GeofenceNotification>)");

        // Split the data into groups of ScheduledNotifications with the same ID
        GeofenceNotificationManager.notifications = new LongSparseArray();

        for (ScheduledNotification notification : notifications) {
            long key = notification.getNotificationId();
            if(GeofenceNotificationManager.notifications.indexOfKey(key) < 0) {
                GeofenceNotificationManager.notifications.put(key, new ArrayList<>());
            }

            ((ArrayList)GeofenceNotificationManager.notifications.get(key))
                    .add(notification);
        }
        CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".loadNotifications(ArrayList<GeofenceNotification>)");
    }

    private static void loadNotificationLog() {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", logTag + ".loadNotificationLog()");
        CyrifenLogger.log( "SDK_FLOW", "Checking if GeofenceNotificationManager is initialised");
        ensureInitialised();
        CyrifenLogger.log( "SDK_FLOW", "-- Yes, it is");
        CyrifenLogger.log( "SDK_FLOW", "Loading notification log from storage");

        // The log lives in SettingsStore, not in the multi-process storage used for notifications,
        // yet ensureInitialised above still requires init.
        String jsonString = SettingsStore.getStringSetting("state.geofenceNotificationLog", "");
        CyrifenLogger.log( "SDK_FLOW", "jsonString = " + jsonString);
        CyrifenLogger.log( "SDK_FLOW", "Checking if jsonString is empty");

        if(TextUtils.isEmpty(jsonString)) {
            CyrifenLogger.log( "STORAGE", "No notification log in storage");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".loadNotificationLog()");
            return;
        }

        CyrifenLogger.log( "SDK_FLOW", "jsonString is not empty");
        CyrifenLogger.log( "SDK_FLOW", "Trying to parse the jsonString");

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            CyrifenLogger.log( "SDK_FLOW", "Successfully parsed it as a JSONObject");

            CyrifenLogger.log( "SDK_FLOW", "Trying to parse it as a GeofenceNotificationLog");
            // If parsing fails, notificationLog stays as it was (null on a first load), and
            // getNotificationLog then falls back to an empty store.
            notificationLog = new NotificationCountStore(jsonObject);

            CyrifenLogger.log( "SDK_FLOW", "Successfully parsed it as a GeofenceNotificationLog");
        } catch (JSONException e) {
            CyrifenLogger.log("JSON_ERROR", "Failed to parse notification log from storage: " + e.getMessage());
            e.printStackTrace();
        }

        CyrifenLogger.log("STORAGE - DATA", notificationLog == null ? "null" : notificationLog.toString());
        CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".loadNotificationLog()");
    }

    public static void storeNotificationLog() {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", logTag + ".storeNotificationLog()");
        ensureInitialised();

        // notificationLog is dereferenced here, so it must already be non-null, for example by
        // calling getNotificationLog first.
        CyrifenLogger.log(CyrifenLogger.NONE, "Notification log = " + notificationLog.toString());
        SettingsStore.saveStringSetting("state.geofenceNotificationLog", JsonModel.toJson(notificationLog).toString());

        CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".storeNotificationLog()");
    }

    // MARK: Helpers

    /**
     * Schedule a one-time geofence notifications work request around the next notifications sync time.
     */
    static void schedule()
    {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", logTag + ".schedule()");
        ensureInitialised();

        OneTimeWorkRequest.Builder builder;

        WorkManager workManager = WorkManager.getInstance();

        // Cancel any pending scheduling work requests; the daily fetch keeps running
        workManager.cancelAllWorkByTag("cyrifen_geofences_notifications_schedule_work");

        // Schedule a new sync task to run at the next notifications sync time
        long nextSync = PeriodicSync.nextSyncTime("cyrifen_geofences_notifications_sync_millis");
        // Example: a next sync two hours away gives a delay of 7,200,000 ms; a sync time already
        // passed makes the delay zero or negative, so it is replaced by DAY_IN_MILLIS (86,400,000
        // ms).
        long delay = nextSync - System.currentTimeMillis();
        // Fall back to one day when the sync time has already passed
        if(delay <= 0) {
            delay = DateUtils.DAY_IN_MILLIS;
        }
        CyrifenLogger.log(CyrifenLogger.NONE, logTag + " should trigger around " + ApiConfig.timestampFormat.format(new Date(System.currentTimeMillis() + delay)));

        // This tag matches the one cancelled above, so each call replaces the previously pending
        // scheduling request rather than adding another.
        builder = new OneTimeWorkRequest.Builder(CyrifenScheduleGeofenceNotificationsWorker.class)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .addTag("cyrifen_geofences_notifications_schedule_work");

        workManager.enqueue(builder.build());
        CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".schedule()");
    }

    static void scheduleFetch()
    {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", logTag + ".scheduleFetch()");
        ensureInitialised();

        PeriodicWorkRequest.Builder builder;

        WorkManager workManager = WorkManager.getInstance();

        // Cancel any pending settings sync work requests
        workManager.cancelAllWorkByTag("cyrifen_geofences_notifications_settings_work");

        // Schedule a daily fetch of the notifications
        builder = new PeriodicWorkRequest.Builder(CyrifenGeofenceNotificationsWorker.class, 1, TimeUnit.DAYS)
                .setConstraints(buildConstraints())
                .addTag("cyrifen_geofences_notifications_settings_work");

        // The daily work is cancelled by tag and then queued again, so repeated calls replace the
        // periodic job instead of stacking copies; it runs only with a connected network and a
        // battery that is not low.
        workManager.enqueue(builder.build());
        CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".scheduleFetch()");
    }

    static void cancelPendingRequests() {
        // Cancels only requests tagged with logTag, and does nothing before a queue exists.
        if(requestQueue != null) requestQueue.cancelAll(logTag);
    }

    // MARK: Helpers

    private static Constraints buildConstraints() {
        return new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
    }

    /**
     * These same values fill both the request URL and the path passed to the header builder, so
     * the two stay consistent.
     */
    private HashMap buildParams() {
        HashMap params = new HashMap();

        params.put("ad_id", AdvertisingManager.getStoredAdId());
        params.put("language_key", CyrifenUserManager.getLanguageCode());

        return params;
    }

    private void notifyCallback(CyrifenCompletionCallback callback, boolean wasSuccess) {
        if(callback != null) callback.onCompleted(wasSuccess);
    }

    private static void logStoredNotifications() {
        if(notifications == null) {
            CyrifenLogger.log("STORAGE - DATA", "[]");
            return;
        }
        StringBuilder result = new StringBuilder("[");

        // Entries are appended until the next one would bring the text to 1000 characters; the 3
        // counts the two-character separator plus the closing bracket.
        for (int i = 0; i < GeofenceNotificationManager.notifications.size(); i++) {
            String item = GeofenceNotificationManager.notifications
                    .get(GeofenceNotificationManager.notifications.keyAt(i)).toString();

            // Important to prevent the log message from becoming too large to display
            if (result.length() + item.length() + 3 < 1000) result.append(", ").append(item);
            else break;
        }
        result.append("]");

        CyrifenLogger.log("STORAGE - DATA", result.toString());
    }

    // MARK: Networking

    void fetchNotifications(CyrifenCompletionCallback callback) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", logTag + ".fetchNotifications()");

        // Disabled geofencing reports true to the callback, whereas missing consent or a missing
        // request queue report false.
        if(!SettingsManager.isGeofencingAllowed()) {
            CyrifenLogger.log("SDK_FLOW", "Not fetching notifications: Geofencing is disabled");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".fetchNotifications()");
            if(callback != null) callback.onCompleted(true);
            return;
        }

        if (!AdvertisingManager.hasConsent()) {
            CyrifenLogger.log("WARNING", "No valid ad ID, can't fetch");
            if (callback != null) callback.onCompleted(false);
            CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".fetchNotifications()");
            return;
        }

        if(requestQueue == null)
        {
            CyrifenLogger.log("ERROR", "Failed to make API call, requestQueue is null");
            notifyCallback(callback, false);
            CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".fetchNotifications()");
            return;
        }

        // The URL is built from the ad ID and language code; the response is handled on Volley's
        // callback, not in this method.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, ApiRoutes.geofenceNotifications.getUrl(buildParams()), null, (JSONObject response) -> {
            // Log the response
            CyrifenLogger.logNetworkResponse(HttpMethod.GET, "geofences/:ad_id/notifications/:language_key", response, false);

            // Parse the offline notifications
            if(response != null && response.has("data")) {
                try {
                    // Each element of "data" is parsed before anything is stored, so a
                    // JSONException here reports false and leaves the stored and indexed data as
                    // they were.
                    JSONArray jsonArray = response.getJSONArray("data");
                    ArrayList<ScheduledNotification> notifications = new ArrayList<>();;

                    for (int i = 0; i < jsonArray.length(); i++) {
                        notifications.add(ScheduledNotification.fromJson(jsonArray.getJSONObject(i)));
                    }

                    // Store the notifications
                    storeNotifications(notifications);
                    // Storing and then indexing the same list keeps the saved copy and the
                    // in-memory map matched; an empty "data" array stores an empty array and
                    // clears the index.
                    indexNotifications(notifications);

                    CyrifenLogger.log("SDK_FLOW", "Processed offline geofence notifications from server");
                    notifyCallback(callback, true);
                }
                catch (JSONException exception)
                {
                    CyrifenLogger.log("JSON_ERROR", "Failed to parse offline geofence notifications: " + exception.getMessage());
                    notifyCallback(callback, false);
                }
            }
            else {
                // A null response or one without "data" counts as a failure and changes no stored
                // data.
                notifyCallback(callback, false);
            }
        }, (VolleyError error) -> {
            CyrifenLogger.logNetworkError(HttpMethod.GET, "geofences/:ad_id/notifications/:language_key", error);
            notifyCallback(callback, false);
        }) {
            public Map getHeaders() {
                // Headers are built from the method, the empty body and its digest, and the route
                // path; they read storage, so they also depend on init having run.
                return ApiRequestUtils.getHeaders(storage, "GET", "", ApiRequestUtils.base64Md5Hex(""), ApiRoutes.geofenceNotifications.getPath(buildParams()));
            }
        };

        // The tag ties this request to cancelPendingRequests, and turning off caching makes every
        // fetch go to the network.
        request.setTag(logTag)
                .setRetryPolicy(ApiRequestUtils.retryPolicy)
                .setShouldCache(false);

        CyrifenLogger.logNetworkRequest(HttpMethod.GET, "geofences/:ad_id/notifications/:language_key");
        requestQueue.add(request);
        CyrifenLogger.log("SDK_FLOW - METHOD_END", logTag + ".fetchNotifications()");
    }
}
