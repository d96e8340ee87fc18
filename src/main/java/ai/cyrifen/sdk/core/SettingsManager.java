/*
 * Keeps the SDK settings in a process-wide static cache backed by multi-process storage. It
 * fetches fresh values from the settings API with Volley and schedules background refreshes with
 * WorkManager. init must run first: it creates the storage and request queue, and loading,
 * storing, schedule and scheduleFetch throw IllegalStateException without it. start loads stored
 * settings and fetches from the server only when none exist, falling back to defaults; getSettings
 * reads the cache and loads it on first use. Both schedule methods share one work tag, so each
 * replaces what the other enqueued, and stop cancels either.
 */
package ai.cyrifen.sdk.core;

import ai.cyrifen.sdk.callbacks.CyrifenCompletionCallback;

import android.content.Context;
import android.text.format.DateUtils;

import app.api.ApiRoutes;
import app.api.HttpMethod;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import consent.ConfigStore;

public class SettingsManager {
    private static final String TAG = "j";

    private static final SettingsManager INSTANCE = new SettingsManager();

    private static MultiProcessStorage settingsStorage;
    /**
     * The in-memory copy; null until loadSettings finds stored JSON or a fetch or start assigns
     * one.
     */
    private static SdkConfig settings;
    private static RequestQueue requestQueue;

    public static void init(Context context) {
        // Repeated calls set up the logger and storage only once; later calls create the request
        // queue only if it is still null.
        if (!isInitialised()) {
            CyrifenLogger.init(context);
            CyrifenLogger.log("SDK_FLOW", "Initialising " + TAG);

            settingsStorage = MultiProcessStorage.openNamed(context, "cyrifen_multi_process_storage");
            requestQueue = Volley.newRequestQueue(context);
        } else if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
    }

    private static boolean isInitialised() {
        return settingsStorage != null;
    }

    private static void checkInitialised() {
        if (isInitialised()) return;
        throw new IllegalStateException("CyrifenSettingsManager has not yet been initialised.");
    }


    /**
     * Load settings from persistent storage
     * @see #storeSettings
     */
    private static void loadSettings() {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".loadSettings()");
        checkInitialised();
        // An empty value means nothing is stored, and the cache is then left as it was.
        String jsonStringSettings = settingsStorage.getString("cyrifen_settings", "");
        if (jsonStringSettings != null && !jsonStringSettings.isEmpty()) {
            try {
                settings = SdkConfig.fromJsonString(jsonStringSettings);
                CyrifenLogger.log("SETTINGS - DATA", settings.toString());
            } catch (JSONException e) {
                CyrifenLogger.log("JSON_ERROR", "Failed to parse settings: " + e.getMessage());
                e.printStackTrace();
            }
            CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".loadSettings()");
            return;
        }
        CyrifenLogger.log("WARNING", "No settings in local storage");
        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".loadSettings()");
    }

    /**
     * Store settings in persistent storage.
     * @param settings settings to store in persistent storage
     */
    private static void storeSettings(SdkConfig settings) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".storeSettings()");
        checkInitialised();
        CyrifenLogger.log("SETTINGS - DATA", settings.toString());
        settingsStorage.putString("cyrifen_settings", settings.toString()).commit();
        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".storeSettings()");
    }

    /**
     * Fetch CyrifenSettings object from api and store them locally
     * @see #storeSettings
     */
    public static void fetchSettings(final CyrifenCompletionCallback callback) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".fetchSettings()");
        final String appVersion = ConfigStore.getAppVersion();
        Map<String, String> params = new HashMap<>();
        params.put("app_version", appVersion);
        // A known app version selects the version-specific route; the URL, signing path and log
        // label all follow the same choice.
        String url = appVersion == null ? ApiRoutes.settings.getUrl() : ApiRoutes.settingsForAppVersion.getUrl(params);
        String route = appVersion == null ? ApiRoutes.settings.getPath() : ApiRoutes.settingsForAppVersion.getPath(params);
        String endpoint = appVersion == null ? "settings" : "settings/:app_version";

        // Success needs a data object that contains parameters. A missing level or a JSON error
        // reports false and leaves the cached and stored settings as they were.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    CyrifenLogger.logNetworkResponse(HttpMethod.GET, endpoint, response, false);
                    if (!response.has("data")) {
                        callback.onCompleted(false);
                        return;
                    }
                    try {
                        JSONObject data = response.getJSONObject("data");
                        if (!data.has("parameters")) {
                            callback.onCompleted(false);
                            return;
                        }
                        SdkConfig settings = SdkConfig.fromServerParameters(data.getJSONObject("parameters"));
                        if (settings == null) {
                            callback.onCompleted(false);
                            return;
                        }
                        // The server parameters carry no endpoints, so the default tracking
                        // endpoint is added before the config is saved and cached.
                        settings.addDefaultEndpoint();
                        storeSettings(settings);
                        // Storage is written before the cache is swapped, and the callback comes
                        // last, so a listener already sees the new settings.
                        SettingsManager.settings = settings;
                        callback.onCompleted(true);
                    } catch (JSONException e) {
                        CyrifenLogger.log("JSON_ERROR", TAG + ".fetchSettings(): " + e.getMessage());
                        e.printStackTrace();
                        callback.onCompleted(false);
                        return;
                    }

                },
                error -> {
                    CyrifenLogger.logNetworkError(HttpMethod.GET, endpoint, error);
                    callback.onCompleted(false);
                }) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers are built for each request from stored values, signing a GET with an
                // empty body, that body's MD5 and the chosen route.
                return ApiRequestUtils.getHeaders(settingsStorage, "GET", "", ApiRequestUtils.base64Md5Hex(""), route);
            }
        };
        // The tag lets cancelNetworkRequests drop a settings fetch that is still queued.
        request.setTag(TAG);
        request.setRetryPolicy(ApiRequestUtils.retryPolicy);
        // Caching is off, so each fetch goes to the server.
        request.setShouldCache(false);
        // Without a queue, the request is not sent and the callback is not called.
        if (requestQueue == null) {
            CyrifenLogger.log("ERROR", "Failed to make API call, requestQueue is NULL");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".fetchSettings()");
            return;
        }
        CyrifenLogger.logNetworkRequest(HttpMethod.GET, endpoint);
        requestQueue.add(request);
        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".fetchSettings()");
    }

    /**
     * Cancels only requests carrying this class's tag.
     */
    static void cancelNetworkRequests() {
        CyrifenLogger.log(CyrifenLogger.NONE, TAG + ".cancelNetworkRequests()");
        if (requestQueue != null) {
            requestQueue.cancelAll(TAG);
        }
    }

    /**
     * Matar todos los work tags de settings y volver a crear uno con randomDelay
     */
    static void schedule() {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".schedule()");
        checkInitialised();
        WorkManager workManager = WorkManager.getInstance();
        if (workManager == null) {
            CyrifenLogger.log("ERROR", "WorkManager.getInstance() is NULL");
            return;
        }
        // Clearing the shared tag first leaves the new job as the only one carrying it, whether
        // the old one was periodic or one-time.
        workManager.cancelAllWorkByTag("cyrifen_sync_settings_work");
        long delay = nextScheduleTime() - System.currentTimeMillis();
        // nextScheduleTime pushes near times a day ahead, so the delay is normally over five
        // minutes; a non-positive value falls back to one day.
        if (delay <= 0) delay = DateUtils.DAY_IN_MILLIS;
        CyrifenLogger.log(CyrifenLogger.NONE, TAG + " should trigger around " + (System.currentTimeMillis() + delay));
        workManager.enqueue(new OneTimeWorkRequest.Builder(CyrifenScheduleSettingsWorker.class)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .addTag("cyrifen_sync_settings_work")
                .build());
        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".schedule()");
    }


    static void scheduleFetch() {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".scheduleFetch()");
        checkInitialised();
        WorkManager workManager = WorkManager.getInstance();
        if (workManager == null) {
            CyrifenLogger.log("ERROR", "WorkManager.getInstance() is NULL");
            return;
        }
        workManager.cancelAllWorkByTag("cyrifen_sync_settings_work");
        // Replaces any one-time job with a daily periodic one that runs only on a connected
        // network when the battery is not low.
        workManager.enqueue(new PeriodicWorkRequest.Builder(CyrifenSettingsWorker.class, 1, TimeUnit.DAYS)
                .setConstraints(buildConstraints())
                .addTag("cyrifen_sync_settings_work")
                .build());
        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".scheduleFetch()");
    }

    /**
     * Unlike schedule and scheduleFetch, this skips the init check and touches only WorkManager.
     */
    static void stop() {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".stop()");
        WorkManager workManager = WorkManager.getInstance();
        if (workManager == null) {
            CyrifenLogger.log("ERROR", "WorkManager.getInstance() is NULL");
            return;
        }
        workManager.cancelAllWorkByTag("cyrifen_sync_settings_work");
        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".stop()");
    }

    /** start by loading settings, fetch from server if necessary */
    public static void start(final CyrifenCompletionCallback callback) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".start()");
        loadSettings();
        // Only an empty or unreadable store triggers a network fetch; stored settings are used as
        // they are, however old.
        if (settings == null) {
            CyrifenLogger.log("SETTINGS", "Settings are null");
            CyrifenLogger.log("SDK_FLOW", "Fetching settings from server...");
            // This callback runs later, when the Volley response or error arrives, after start has
            // returned.
            fetchSettings(success -> {
                CyrifenLogger.log("SETTINGS", "Settings " + (success ? "successfully fetched" : "failed to fetch"));
                if (!success) {
                    // Defaults get the same tracking endpoint a fetched config gets.
                    CyrifenLogger.log("SDK_FLOW", "Use default settings");
                    settings = SdkConfig.defaults();
                    settings.addDefaultEndpoint();
                }
                storeSettings(settings);
                // The callback receives whether the SDK is enabled, not whether the fetch
                // succeeded.
                callback.onCompleted(settings.isSdkEnabled());
            });
            CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".start()");
            return;
        }
        CyrifenLogger.log("SETTINGS", "Loaded settings from local storage");
        callback.onCompleted(settings.isSdkEnabled());
        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".start()");
    }

    /** Returns settings, load settings first if not started yet.
     * Use start(callback) if you need to fetch settings */
    public static SdkConfig getSettings() {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".getSettings()");
        // Loading here requires init; if nothing is stored, the result stays null.
        if (settings == null) {
            CyrifenLogger.log("SDK_FLOW", "Settings are NULL, loading settings...");
            loadSettings();
            CyrifenLogger.log("SETTINGS - DATA", settings == null ? "null" : settings.toString());
        }
        CyrifenLogger.log(CyrifenLogger.NONE, "Settings haven't changed");
        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".getSettings()");
        return settings;
    }


    /**
     * @return true if and only if settings are undefined or geofencing is enabled
     */
    public static boolean isGeofencingAllowed() {
        SdkConfig settings = getSettings();
        // A null config counts as allowed, so geofencing is permitted before any settings exist.
        return settings == null || settings.isGeofencingEnabled();
    }

    private static Constraints buildConstraints() {
        return new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
    }

    private static long nextScheduleTime() {
        checkInitialised();
        long dayInMillis = DateUtils.DAY_IN_MILLIS;
        long delay = randomDelay();
        long now = System.currentTimeMillis();
        // Dividing epoch millis by a day floors to the start of the current UTC day, then the
        // random offset is added. For example, at 10:00 UTC with a 3-hour offset the candidate is
        // 03:00 today; that is past, so the next step moves it to 03:00 tomorrow, 17 hours away.
        long nextSchedule = (now / dayInMillis) * dayInMillis + delay;
        // Times within the next five minutes also roll over, so the job is never set to fire
        // almost at once.
        if (nextSchedule <= now + 5 * 60 * 1000) nextSchedule += dayInMillis;
        return nextSchedule;
    }

    private static long randomDelay() {
        int maxDelay = 7 * 60 * 60; //7 hours in seconds
        // Seeded with the current time, so the offset varies from one call to the next.
        Random random = new Random(System.currentTimeMillis());
        // nextInt(25200) yields 0 to 25199 seconds, just under seven hours; the modulo by a day
        // never changes such values, and the product is in milliseconds.
        return (random.nextInt(maxDelay) % (24 * 60 * 60)) * 1000;
    }
}
