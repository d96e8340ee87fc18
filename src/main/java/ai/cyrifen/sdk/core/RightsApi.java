/*
 * Sends one data-subject right to the server per call through a Volley queue. init sets up the
 * shared storage and the queue once, and invokeRight builds a signed JSON POST addressed by the
 * stored ad ID. Sending is fire-and-forget: the caller gets no result back.
 */
package ai.cyrifen.sdk.core;

import ai.cyrifen.sdk.data.models.ConsentManagerState;

import android.content.Context;

import app.api.ApiRoutes;
import app.api.HttpMethod;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends data-subject right requests (a right and the e-mail address to answer) to the server for
 * the current ad ID. init(Context) must run first.
 */
public abstract class RightsApi {

    private static final String TAG = "RightsApi";

    private static MultiProcessStorage storage;
    private static RequestQueue requestQueue;

    public static void init(Context context) {
        // The storage field doubles as the initialised flag, so later calls keep the first
        // context's queue.
        if (storage != null) {
            return;
        }
        // The logger is set up first so that the log call below can run.
        CyrifenLogger.init(context);
        CyrifenLogger.log("SDK_FLOW", "Initialising " + TAG);
        storage = MultiProcessStorage.openNamed(context, "cyrifen_multi_process_storage");
        requestQueue = Volley.newRequestQueue(context);
    }

    /**
     * Posts {"right": right, "email": email} to rights/:ad_id, signed. Nothing is sent while no ad
     * ID is known; the response is only logged.
     */
    public static void invokeRight(String right, String email) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".invokeRight()");
        // Calling before init fails at once with a clear message.
        if (storage == null) {
            throw new IllegalStateException("RightsApi has not yet been initialised.");
        }
        // The ad ID comes from the stored consent state and is read fresh on each call.
        final String adId = ConsentManagerState.Companion.getStoredAdId();
        if (adId == null) {
            CyrifenLogger.log("SDK_FLOW", "No ad ID available yet, right not sent");
            CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".invokeRight()");
            return;
        }
        // The same params build both the URL and the signed path, so both name the same ad ID.
        final HashMap idParams = new HashMap<>();
        idParams.put("ad_id", adId);

        final JSONObject body = new JSONObject();
        try {
            body.put("right", right);
            body.put("email", email);
        } catch (JSONException e) {
            CyrifenLogger.log("JSON_ERROR", TAG + ".invokeRight(): " + e.getMessage());
            return;
        }

        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, ApiRoutes.rights.getUrl(idParams), body,
                response -> CyrifenLogger.logNetworkResponse(HttpMethod.POST, "rights/:ad_id", response, false),
                error -> CyrifenLogger.logNetworkError(HttpMethod.POST, "rights/:ad_id", error)) {
            @Override
            public Map<String, String> getHeaders() {
                // The signature covers the method, the content type, an MD5 of the body text and
                // the route path. Volley calls this when it sends, after the body is fixed.
                return ApiRequestUtils.getHeaders(storage, "POST", getBodyContentType(),
                        ApiRequestUtils.base64Md5Hex(body.toString()), ApiRoutes.rights.getPath(idParams));
            }
        };
        // The tag groups these requests, so the queue can cancel them together with cancelAll.
        request.setTag(TAG)
               .setRetryPolicy(ApiRequestUtils.retryPolicy)
               .setShouldCache(false);
        CyrifenLogger.logNetworkRequest(HttpMethod.POST, "rights/:ad_id", body, false);
        requestQueue.add(request);
        CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".invokeRight()");
    }
}
