/*
 * Keeps the locally stored geofences in step with the server using Volley requests. init has to
 * run before any sync: it sets the shared storage, whose presence checkInitialised tests, and
 * creates the request queue. If geofences are already stored, a sync posts the saved checksum to
 * the status route and fetches the full list only when the server answers "changed"; if none are
 * stored, it fetches the list straight away. The returned JSON array is parsed with Gson and
 * handed to GeofenceStorage. Results reach the caller through an optional
 * BooleanCompletionCallback, and a non-immediate sync also schedules the next periodic run.
 */
package ai.cyrifen.sdk.core;

import static app.api.HttpMethod.GET;
import static app.api.HttpMethod.POST;

import android.content.Context;

import app.api.ApiRoutes;
import app.completion.BooleanCompletionCallback;
import sdk.enums.TriggerType;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GeofenceSyncManager {

    /**
     * Used as the Volley request tag and as the prefix in log lines and in the not-initialised
     * exception message.
     */
    private static final String TAG = "s";

    /**
     * Shared by every request. It is null before init and after stop, and each request path
     * recreates it when it finds it null.
     */
    private static RequestQueue requestQueue;
    /**
     * Non-null only after init, so it doubles as the initialised flag. It also supplies the saved
     * checksum and the request headers.
     */
    private static MultiProcessStorage storage;

    /**
     * Repeated calls skip the logger, settings and storage setup once storage exists. They still
     * recreate the request queue if stop has dropped it.
     */
    public static void init(Context applicationContext) {
        if (!isInitialised()) {
            CyrifenLogger.init(applicationContext);
            CyrifenLogger.log("SDK_FLOW", "Initialising " + TAG);
            SettingsManager.init(applicationContext);
            GeofenceStorage.init(applicationContext);
            storage = MultiProcessStorage.openNamed(applicationContext, "cyrifen_multi_process_storage");
        }

        if (requestQueue == null) {
            // Initialise request queue (for network API calls)
            requestQueue = Volley.newRequestQueue(applicationContext);
        }
    }

    private static boolean isInitialised() {
        return storage != null;
    }

    private static void checkInitialised() {
        if (isInitialised()) return;
        throw new IllegalStateException(TAG + " has not yet been initialised.");
    }

    /**
     * Non-immediate sync, so the next periodic sync is always scheduled.
     */
    public static void sync(Context appcontext, BooleanCompletionCallback completionCallback) {
        syncGeofences(appcontext, completionCallback, false);
    }

    /**
     * When immediate is true, the periodic sync is not rescheduled. The callback may fire before
     * this method returns (no network, or geofencing disabled) or later on a Volley response.
     */
    public static void syncGeofences(Context appcontext, BooleanCompletionCallback completionCallback, boolean immediate) {

        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".sync()");

        // Throws IllegalStateException if init has not yet set storage.
        checkInitialised();

        // With local data, the cheap status check runs first and the full download only when
        // needed; with no local data, there is nothing to compare against, so the list is fetched
        // directly.
        if (hasStoredGeofences()) { // If application has stored geofences locally
            // Check if the server has updated geofences
            CyrifenLogger.log("STORAGE", "Geofences found in storage");
            CyrifenLogger.log("SDK_FLOW", "Going to check geofences status");
            checkGeofenceStatus(appcontext, completionCallback);
        } else {
            // Fetch geofences from the server
            CyrifenLogger.log("STORAGE", "No geofences in storage");
            CyrifenLogger.log("SDK_FLOW", "Going to fetch geofences");
            fetchGeofences(appcontext, completionCallback);
        }

        if (!immediate) {
            // Plan the next sync
            CyrifenLogger.log("SDK_FLOW", "Going to plan sync");
            GeofencesSyncWorker.schedulePeriodicSync();
        }

        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".sync()");
    }

    /**
     * Volley's stop halts the dispatchers, so the stopped queue is dropped and the null checks
     * elsewhere create a new one.
     */
    public static void stop() {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".stop()");

        if (requestQueue != null) {
            CyrifenLogger.log("SDK_FLOW", "Stopping requestQueue...");
            requestQueue.stop();
            requestQueue = null;
        }

        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".stop()");
    }

    /**
     * Posts the saved checksum. handleGeofenceStatusResponse then reads the server's "status" and
     * new "checksum" from the response's "data" object.
     */
    private static void checkGeofenceStatus(Context appContext, BooleanCompletionCallback completionCallback) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".checkGeofenceStatus()");

        if (!ApiRequestUtils.isNetworkAvailable(appContext)) {
            CyrifenLogger.log("NETWORK", "Network not available");
            notifyFailure(completionCallback);
            CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".checkGeofenceStatus()");
            return;
        }

        // Payload
        final JSONObject body = new JSONObject();
        String checksum;
        try {
            // The key is null when no fetch has ever stored a checksum. The server then receives
            // the literal "unknown", which cannot match a real checksum, so the server can report
            // "changed".
            checksum = storage.getString("cyrifen_last_geofence_version", null);

            CyrifenLogger.log("STORAGE", "Local geofence checksum = " + ((checksum == null) ? "[unset]" : checksum));
            body.put("checksum", (checksum != null) ? checksum : "unknown");
        } catch (JSONException e) {
            CyrifenLogger.log("JSON_ERROR", "Failed to load local geofence checksum from storage: " + e.getMessage());
        }

        // Volley calls these listeners on its delivery thread, and each path ends in exactly one
        // notify call for this request.
        final Response.Listener<JSONObject> success = response -> {
            CyrifenLogger.logNetworkResponse(POST, "geofences/status", response, false);

            handleGeofenceStatusResponse(appContext, response, completionCallback);
        };

        Response.ErrorListener error = volleyError -> {
            CyrifenLogger.logNetworkError(POST, "geofences/status", volleyError);

            notifyFailure(completionCallback);
        };

        final JsonObjectRequest request;
        request = new JsonObjectRequest(JsonRequest.Method.POST,
                ApiRoutes.geofenceStatus.getUrl(), body, success, error) {

            // Headers are built from storage, the method, the content type, a digest of
            // body.toString(), and the route path. The request sends the same JSONObject, so the
            // digest covers the bytes actually posted.
            @Override public Map getHeaders() {
                return ApiRequestUtils.getHeaders(storage, "POST", getBodyContentType(), ApiRequestUtils.base64Md5Hex(body.toString()), ApiRoutes.geofenceStatus.getPath());
            }
        };
        // Caching is off so each status check reaches the server instead of replaying an old
        // answer. The retry policy is shared from ApiRequestUtils.
        request.setTag(TAG)
                .setRetryPolicy(ApiRequestUtils.retryPolicy)
                .setShouldCache(false);

        // The queue is null here only if stop ran after init, so it is rebuilt rather than failing
        // the sync.
        if (requestQueue == null) {
            CyrifenLogger.log("WARNING", "requestQueue is NULL, re-initialising queue....");
            requestQueue = Volley.newRequestQueue(appContext);
        }

        CyrifenLogger.logNetworkRequest(POST, "geofences/status", body, false);
        requestQueue.add(request);
    }

    /**
     * When settings disallow geofencing, the caller is told success without a request, and the
     * stored geofences are left as they are.
     */
    private static void fetchGeofences(Context appContext, BooleanCompletionCallback completionCallback) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".fetchGeofences()");

        if (!SettingsManager.isGeofencingAllowed()) {
            CyrifenLogger.log("SDK_FLOW", "Not fetching custom geofences: Geofencing is disabled");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".fetchGeofences()");
            notifySuccess(completionCallback);
            return;
        }

        if (!ApiRequestUtils.isNetworkAvailable(appContext)) {
            CyrifenLogger.log("NETWORK", "Network not available");
            notifyFailure(completionCallback);
            CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".fetchGeofences()");
            return;
        }

        // A GET carries no body, since null is passed to the request. This string is only what the
        // header digest is taken over.
        final String body = "";

        final Response.Listener<JSONArray> success = response -> {
            CyrifenLogger.logNetworkResponse(GET, "geofences", response, false);

            handleGeofencesResponse(appContext, response, completionCallback);
        };

        Response.ErrorListener error = volleyError -> {
            CyrifenLogger.logNetworkError(GET, "geofences", volleyError);

            notifyFailure(completionCallback);
        };

        final JsonArrayRequest request;
        request = new JsonArrayRequest(JsonRequest.Method.GET,
                ApiRoutes.geofences.getUrl(), null, success, error) {

            @Override public Map getHeaders() {
                // The content type is passed empty, matching the body-less GET.
                return ApiRequestUtils.getHeaders(storage, "GET", "", ApiRequestUtils.base64Md5Hex(body), ApiRoutes.geofences.getPath());
            }
        };
        request.setTag(TAG)
                .setRetryPolicy(ApiRequestUtils.retryPolicy)
                .setShouldCache(false);

        // Same rebuild as in checkGeofenceStatus. The request is still queued afterwards despite
        // the error log.
        if (requestQueue == null) {
            CyrifenLogger.log("WARNING", "requestQueue is NULL, re-initialising queue....");
            CyrifenLogger.log("ERROR", "Failed to make API call, requestQueue is null");
            requestQueue = Volley.newRequestQueue(appContext);
        }

        CyrifenLogger.logNetworkRequest(GET, "geofences");
        requestQueue.add(request);

        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".fetchGeofences()");
    }

    /**
     * Any missing or malformed part of the payload ends in failure, so the caller knows the sync
     * did not complete.
     */
    private static void handleGeofenceStatusResponse(final Context appContext, JSONObject payload, final BooleanCompletionCallback completionCallback) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".handleGeofenceStatusResponse()");

        // Runs init again so storage and a request queue exist if stop was called while the
        // request was in flight; otherwise init changes nothing.
        init(appContext);

        if (payload == null || !payload.has("data")) {
            CyrifenLogger.log("ERROR", "Can't process geofence state, response is NULL or missing 'data' element");
            notifyFailure(completionCallback);
            CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".handleGeofenceStatusResponse()");
            return;
        }

        // Final so the anonymous callback below can still read the new checksum once the fetch
        // completes.
        final JSONObject data;
        try {
            data = payload.getJSONObject("data");
        } catch (JSONException e) {
            CyrifenLogger.log("JSON_ERROR", "Failed to parse geofence state: " + e.getMessage());
            notifyFailure(completionCallback);
            CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".handleGeofenceStatusResponse()");
            return;
        }

        if (data == null || !data.has("status")) {
            CyrifenLogger.log("ERROR", "'data' element is NULL or missing 'status' attribute");
            notifyFailure(completionCallback);
            CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".handleGeofenceStatusResponse()");
            return;
        }

        // If the server signals a change, the geofences have to be fetched again
        try {
            // Any status other than "changed" is treated as up to date and reported as success
            // without touching the stored checksum.
            if ("changed".equals(data.getString("status"))) {
                CyrifenLogger.log("SDK_FLOW", "Geofences have been updated on the server");
                CyrifenLogger.log("SDK_FLOW", "Going to fetch geofences");

                // The new checksum is written only once the fetch has succeeded. If the fetch fails
                // or never completes, the old checksum stays and the next sync checks the status
                // again.
                fetchGeofences(appContext, new BooleanCompletionCallback() {
                    @Override
                    public void onCompleted(boolean success) {
                        if (!success) {
                            notifyFailure(completionCallback);
                            return;
                        }
                        try {
                            // The checksum comes from the status response, not the fetched list.
                            // If it is missing, the error is logged and success is still reported,
                            // so the old checksum stays stored.
                            final String checksum = data.getString("checksum");
                            CyrifenLogger.log("SDK_FLOW", "Setting local geofences checksum to " + checksum);
                            storage.putString("cyrifen_last_geofence_version", checksum).commit();
                        } catch (JSONException e) {
                            CyrifenLogger.log("JSON_ERROR", "Failed to set local geofence checksum: " + e.getMessage());
                        }

                        notifySuccess(completionCallback);
                    }
                });
            } else {
                CyrifenLogger.log("SDK_FLOW", "Geofences have not been updated on the server");
                notifySuccess(completionCallback);
            }
        } catch (JSONException e) {
            CyrifenLogger.log("JSON_ERROR", "Failed to parse geofence status: " + e.getMessage());
        }

        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".handleGeofenceStatusResponse()");
    }

    /**
     * Runs on a successful GET. An empty array stores an empty list; otherwise each parsable
     * element is converted and stored.
     */
    private static void handleGeofencesResponse(Context appContext, JSONArray payload, BooleanCompletionCallback completionCallback) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".handleGeofencesResponse()");

        init(appContext);

        final Gson gson = new Gson();

        List<CyrifenGeofence> geofences = null;
        CyrifenGeofence geofence;

        // For example, count 0 takes the early return below, and count 3 presizes the list to 3.
        final int count = payload.length();

        // An empty array replaces the geofences stored earlier: the server has none left.
        if (count == 0) {
            CyrifenLogger.log("STORAGE", "No geofences to store");
            GeofenceStorage.storeServerGeofences(new ArrayList<>());
            notifySuccess(completionCallback);
            CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".storeGeofences()");
            return;
        }

        CyrifenLogger.log("DATABASE", "Storing " + count + " geofences");

        geofences = new ArrayList<>(count);

        JSONObject jsonObject;

        // A non-object element makes getJSONObject throw, and that element is logged and skipped.
        // For example, five elements with one bad element store four geofences.
        for (int i = 0; i < count; i++) {
            try {
                jsonObject = payload.getJSONObject(i);
                geofence = gson.fromJson(jsonObject.toString(), CyrifenGeofence.class);
                geofences.add(geofence);
            } catch (JSONException e) {
                CyrifenLogger.log("JSON_ERROR", "Failed to parse geofences response: " + e.getMessage());
            }
        }

        logGeofences(geofences);

        // Stored only after the whole array is parsed, so the storage receives one complete list
        // per fetch.
        GeofenceStorage.storeServerGeofences(geofences);

        notifySuccess(completionCallback);

        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".handleGeofencesResponse()");
    }

    /**
     * For logging only. Each geofence goes into the first bucket whose trigger type accepts its
     * type, checked in the order ENTER, DWELL, EXIT, so a type valid for several lands in the
     * earliest. A geofence that matches none is counted as invalid.
     */
    private static void logGeofences(List<CyrifenGeofence> geofences) {
        final List<CyrifenGeofence> enterGeofences = new ArrayList<>();
        final List<CyrifenGeofence> dwellGeofences = new ArrayList<>();
        final List<CyrifenGeofence> exitGeofences = new ArrayList<>();
        final List<CyrifenGeofence> invalidGeofences = new ArrayList<>();

        for (CyrifenGeofence geofence : geofences) {
            if (TriggerType.ENTER.isValidForType(geofence.getType())) {
                enterGeofences.add(geofence);
            } else if (TriggerType.DWELL.isValidForType(geofence.getType())) {
                dwellGeofences.add(geofence);
            } else if (TriggerType.EXIT.isValidForType(geofence.getType())) {
                exitGeofences.add(geofence);
            } else {
                invalidGeofences.add(geofence);
            }
        }

        CyrifenLogger.log("SDK_FLOW", "-- Of which " + enterGeofences.size() + " are ENTER geofences:");
        for (CyrifenGeofence geofence : enterGeofences) {
            CyrifenLogger.log(CyrifenLogger.NONE,"-- -- " + geofence.toString());
        }

        CyrifenLogger.log("SDK_FLOW", "-- Of which " + dwellGeofences.size() + " are DWELL geofences:");
        for (CyrifenGeofence geofence : dwellGeofences) {
            CyrifenLogger.log(CyrifenLogger.NONE,"-- -- " + geofence.toString());
        }

        CyrifenLogger.log("SDK_FLOW", "-- Of which " + exitGeofences.size() + " are EXIT geofences:");
        for (CyrifenGeofence geofence : exitGeofences) {
            CyrifenLogger.log(CyrifenLogger.NONE,"-- -- " + geofence.toString());
        }

        // The three valid counts are logged even when zero; the invalid section appears only when
        // something failed all three checks.
        if (!invalidGeofences.isEmpty()) {
            CyrifenLogger.log("WARNING", "-- Of which " + invalidGeofences.size() + " are invalid geofences:");
            for (CyrifenGeofence geofence : invalidGeofences) {
                CyrifenLogger.log(CyrifenLogger.NONE,"-- -- " + geofence.toString());
            }
        }
    }

    /**
     * The count alone decides between a status check and a full fetch, so an empty store always
     * triggers a download.
     */
    private static boolean hasStoredGeofences() {
        // Check if application has stored geofences in GeofenceStorage
        return (GeofenceStorage.getStoredGeofenceCount() > 0);
    }

    /**
     * The callback is optional; a null callback is silently skipped.
     */
    private static void notifyFailure(BooleanCompletionCallback completionCallback) {
        if (completionCallback == null) return;
        completionCallback.onCompleted(false);
    }

    private static void notifySuccess(BooleanCompletionCallback completionCallback) {
        if (completionCallback == null) return;
        completionCallback.onCompleted(true);
    }
}
