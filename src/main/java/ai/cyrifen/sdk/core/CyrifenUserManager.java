/*
 * Keeps a stored user record holding a language choice, and calls consumer endpoints keyed by the
 * stored ad ID. init must run first: it opens the storage, whose presence marks the class as
 * initialised, and creates the Volley queue. The user is saved as one JSON string and reloaded
 * from storage on every read, so storage, not the static field, holds the real state. Each network
 * method builds a JsonObjectRequest, signs its headers through ApiRequestUtils from the method,
 * content type, body MD5 and route path, and queues it without caching. Results arrive later on
 * the request listeners.
 */
package ai.cyrifen.sdk.core;

import ai.cyrifen.sdk.callbacks.CyrifenResultCallback;
import ai.cyrifen.sdk.constants.CyrifenLanguage;
import ai.cyrifen.sdk.data.models.ConsentManagerState;
import app.api.ApiRoutes;
import app.api.HttpMethod;

import android.content.Context;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract with only static members, so it cannot be instantiated itself; all state is static and
 * shared by every caller in the process.
 */
public abstract class CyrifenUserManager {

  /**
   * Used as the log prefix and as the Volley tag on all four requests this class queues, so that
   * tag can select them in the queue.
   */
  private static final String TAG = "l";

  /**
   * Non-null exactly when init has run; isInitialised looks at nothing else.
   */
  private static MultiProcessStorage storage;
  /**
   * Created by init; each network method checks it for null before queueing and returns without
   * sending if it is missing.
   */
  private static RequestQueue        requestQueue;

  /**
   * Cached copy of the stored user, overwritten by loadUser on each read, so edits to it last only
   * if saveUser writes them.
   */
  private static LanguageSettings    currentUser;

  public static void init(Context context) {
    // A later call with storage already open only restores a missing queue and leaves storage and
    // the logger untouched.
    final boolean isFirstInit = !isInitialised();
    if (isFirstInit) {
      CyrifenLogger.init(context);
      CyrifenLogger.log("SDK_FLOW", "Initialising " + TAG);
      storage = MultiProcessStorage.openNamed(context, "cyrifen_multi_process_storage");
      requestQueue = Volley.newRequestQueue(context);
    } else if (requestQueue == null) {
      requestQueue = Volley.newRequestQueue(context);
    }
  }

  private static boolean isInitialised() {
    return storage != null;
  }

  /**
   * Throws IllegalStateException before init, so callers fail at once instead of reaching a null
   * storage.
   */
  private static void checkInitialised() {
    if (isInitialised()) {
      return;
    }
    throw new IllegalStateException("CyrifenUserManager has not yet been initialised.");
  }

  private static void loadUser() {
    checkInitialised();
    // A missing key reads as the empty default, which the next check treats as no saved user.
    final String json = storage.getString("cyrifen_user", "");
    if (json == null || json.isEmpty()) {
      // No stored user yields a fresh LanguageSettings, so after init getUser returns a non-null
      // object unless parsing fails.
      currentUser = new LanguageSettings();
    } else {
      try {
        currentUser = LanguageSettings.fromJsonString(json);
      } catch (JSONException e) {
        // On a parse failure currentUser keeps whatever it held before this call, which is null if
        // nothing was loaded yet.
        CyrifenLogger.log("JSON_ERROR", TAG + ".load(): " + e.getMessage());
        e.printStackTrace();
      }
    }
  }

  private static void saveUser() {
    checkInitialised();
    // A null user deletes the key, so the next load starts again from a fresh LanguageSettings.
    if (currentUser == null) {
      storage.remove("cyrifen_user").commit();
    } else {
      // Written with toJson so that loadUser can read it back with fromJsonString.
      storage.putString("cyrifen_user", currentUser.toJson().toString()).commit();
    }
  }

  public static LanguageSettings getUser() {
    checkInitialised();
    // Reloads from storage on each call, so the result reflects the latest saved state rather than
    // the earlier cached object.
    loadUser();
    return currentUser;
  }

  public static String getLanguageCode() {
    LanguageSettings user = getUser();
    // A user without a language falls through to the device locale below.
    if (user != null && user.language != null) {
      return user.language.getCode();
    }
    // Fallback in Locale.toString() form, e.g. "en_US" for English (United States), which need not
    // match the format of CyrifenLanguage codes.
    return Locale.getDefault().toString();
  }

  public static void setLanguage(CyrifenLanguage language) {
    // loadUser runs checkInitialised, so this throws before init like the other entry points.
    loadUser();
    // Reached only when loading failed with no earlier user; a new record is then created and
    // saved with the chosen language.
    if (currentUser == null) {
      currentUser = new LanguageSettings();
    } else if (currentUser.language == language) {
      return;
    }
    // The whole record is saved after the field changes, so the next getLanguageCode call, which
    // reloads from storage, returns the new code.
    currentUser.language = language;
    saveUser();
  }

  public static void getSegments(final CyrifenResultCallback callback) {
    CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".getSegments()");
    checkInitialised();
    // Built once and used for both the URL and the signed header path, so both carry the same ad
    // ID.
    final HashMap idParams = buildAdIdParams();
    final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                                                            ApiRoutes.consumerSegments.getUrl(idParams),
                                                            null,
                                                            new Response.Listener<JSONObject>() {
                                                              @Override
                                                              public void onResponse(JSONObject response) {
                                                                CyrifenLogger.logNetworkResponse(HttpMethod.GET,
                                                                                                 "consumers/:ad_id/segments",
                                                                                                 response, false);
                                                                // A response without a data key counts as no
                                                                // segments, not as an error.
                                                                if (response != null && response.has("data")) {
                                                                  try {
                                                                    final JSONArray jsonSegments = response
                                                                        .getJSONArray("data");
                                                                    if (jsonSegments == null
                                                                        || jsonSegments.length() == 0) {
                                                                      callback.onCompleted(new String[0]);
                                                                    } else {

                                                                      // Elements are read in order with getString, e.g.
                                                                      // data ["a","b"] gives the array {"a","b"}.
                                                                      final String[] segments = new String[jsonSegments
                                                                          .length()];
                                                                      for (int i = 0; i < segments.length; i += 1) {
                                                                        segments[i] = jsonSegments.getString(i);
                                                                      }
                                                                      callback.onCompleted(segments);
                                                                    }
                                                                  } catch (JSONException e) {
                                                                    CyrifenLogger.log("JSON_ERROR",
                                                                                      "Could not parse segments: "
                                                                                      + e.getMessage());
                                                                    // Malformed data reaches the caller through onError
                                                                    // as a Volley ParseError, the same path network
                                                                    // failures take.
                                                                    callback.onError(new ParseError(e));
                                                                  }
                                                                } else {
                                                                  callback.onCompleted(new String[0]);
                                                                }
                                                              }
                                                            },
                                                            new Response.ErrorListener() {
                                                              @Override
                                                              public void onErrorResponse(VolleyError error) {
                                                                CyrifenLogger.logNetworkError(HttpMethod.GET,
                                                                                              "consumers/:ad_id/segments",
                                                                                              error);
                                                                if (callback != null) {
                                                                  callback.onError(error);
                                                                }
                                                              }
                                                            }) {
      @Override
      public Map getHeaders() {
        // A GET has no body, so the signature uses an empty content type and the MD5 of an empty
        // string, plus the route path for the same idParams as the URL.
        return ApiRequestUtils.getHeaders(storage, "GET", "", ApiRequestUtils.base64Md5Hex(""),
                                           ApiRoutes.consumerSegments.getPath(idParams));
      }
    };
    // Caching is off, so each call goes to the server; the retry policy is the shared one from
    // ApiRequestUtils.
    request.setTag(TAG)
           .setRetryPolicy(ApiRequestUtils.retryPolicy)
           .setShouldCache(false);
    // With no queue the request is dropped after logging, and the callback is not called on this
    // path.
    if (requestQueue == null) {
      CyrifenLogger.log("ERROR", "Failed to make API call, requestQueue is NULL");
      CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".getSegments()");
      return;
    }
    CyrifenLogger.logNetworkRequest(HttpMethod.GET, "consumers/:ad_id/segments");
    // Queued asynchronously; this method returns before any listener runs.
    requestQueue.add(request);

    CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".getSegments()");
  }

  private static void deliverEmptyMeta(MetaCallback callback) {
    deliverMeta(callback, new ArrayList<Meta>());
  }

  private static void deliverMeta(MetaCallback callback, ArrayList<Meta> metas) {
    // A null callback is allowed: the result is simply dropped.
    if (callback == null) {
      return;
    }
    callback.onResponse(metas);
  }

  /**
   * The suppression covers the raw id parameter map handed to getUrl.
   */
  @SuppressWarnings("unchecked")
  public static void getMeta(final MetaCallback callback) {
    CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".getMeta()");
    checkInitialised();
    final HashMap idParams = buildAdIdParams();
    final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                                                            ApiRoutes.consumerMeta.getUrl(idParams),
                                                            null,
                                                            new Response.Listener<JSONObject>() {
                                                              @Override
                                                              public void onResponse(JSONObject response) {
                                                                CyrifenLogger.logNetworkResponse(HttpMethod.GET,
                                                                                                 "consumers/:ad_id/meta",
                                                                                                 response, false);
                                                                // Unlike getSegments, every failure here (missing
                                                                // data, bad JSON or a network error) yields an empty
                                                                // list, so callers cannot tell a failure from having
                                                                // no metadata.
                                                                if (response != null && response.has("data")) {
                                                                  try {
                                                                    final JSONArray jsonMetas = response.getJSONArray("data");
                                                                    if (jsonMetas == null || jsonMetas.length() == 0) {
                                                                      deliverEmptyMeta(callback);
                                                                    } else {
                                                                      // The list passed in is filled by
                                                                      // JsonModel.loadObjectList from the array and
                                                                      // delivered as returned.
                                                                      final ArrayList<Meta> metas = JsonModel
                                                                          .loadObjectList(jsonMetas, new ArrayList<Meta>(),
                                                                                          Meta.class);
                                                                      deliverMeta(callback, metas);
                                                                    }
                                                                  } catch (JSONException e) {
                                                                    CyrifenLogger.log("JSON_ERROR",
                                                                                      "Could not parse metas: "
                                                                                      + e.getMessage());
                                                                    deliverEmptyMeta(callback);
                                                                  }
                                                                } else {
                                                                  deliverEmptyMeta(callback);
                                                                }
                                                              }
                                                            },
                                                            new Response.ErrorListener() {
                                                              @Override
                                                              public void onErrorResponse(VolleyError error) {
                                                                CyrifenLogger.logNetworkError(HttpMethod.GET,
                                                                                              "consumers/:ad_id/meta",
                                                                                              error);
                                                                deliverEmptyMeta(callback);
                                                              }
                                                            }) {
      @Override
      public Map getHeaders() {
        // Signed like getSegments, with an empty body hash and the meta route path.
        return ApiRequestUtils.getHeaders(storage, "GET", "", ApiRequestUtils.base64Md5Hex(""),
                                           ApiRoutes.consumerMeta.getPath(idParams));
      }
    };
    request.setTag(TAG)
           .setRetryPolicy(ApiRequestUtils.retryPolicy)
           .setShouldCache(false);
    // As in getSegments, a missing queue drops the request without calling back.
    if (requestQueue == null) {
      CyrifenLogger.log("ERROR", "Failed to make API call, requestQueue is NULL");
      CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".getMeta()");
      return;
    }
    CyrifenLogger.logNetworkRequest(HttpMethod.GET, "consumers/:ad_id/meta");
    requestQueue.add(request);
    CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".getMeta()");
  }

  public static void setMeta(Meta... metas) {
    CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".setMeta()");
    checkInitialised();
    final HashMap idParams = buildAdIdParams();
    // The body has the form {"data": [meta, ...]}, one entry per argument in order; with no
    // arguments, data is an empty array.
    final JSONObject body = new JSONObject();
    JSONArray jsonArr = new JSONArray();
    try {
      for (Meta m : metas) {
        jsonArr.put(m.toJson());
      }
      body.put("data", jsonArr);
    } catch (JSONException e) {
      // The error is only logged, and the request is still built from whatever the body holds at
      // this point.
      CyrifenLogger.log("JSON_ERROR", TAG + ".setMeta(): " + e.getMessage());
      e.printStackTrace();
    }
    // The listeners only log, so no result or error reaches the caller of setMeta.
    final JsonObjectRequest request =
        new JsonObjectRequest(Request.Method.POST, ApiRoutes.consumerMeta.getUrl(idParams), body,
                              new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                  CyrifenLogger.logNetworkResponse(HttpMethod.POST,
                                                                   "consumers/:ad_id/meta",
                                                                   response, false);
                                }
                              },
                              new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                  CyrifenLogger.logNetworkError(HttpMethod.POST,
                                                                "consumers/:ad_id/meta", error);
                                }
                              }) {
          @Override
          public Map getHeaders() {
            // The MD5 is taken over body.toString(), the same string JsonObjectRequest sends, so
            // the body must not change once the request exists or the hash and payload would
            // differ.
            return ApiRequestUtils.getHeaders(storage, "POST", getBodyContentType(),
                                               ApiRequestUtils.base64Md5Hex(body.toString()),
                                               ApiRoutes.consumerMeta.getPath(idParams));
          }
        };
    request.setTag(TAG)
           .setRetryPolicy(ApiRequestUtils.retryPolicy)
           .setShouldCache(false);
    if (requestQueue == null) {
      CyrifenLogger.log("ERROR", "Failed to make API call, requestQueue is NULL");
      CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".setMeta()");
      return;
    }
    CyrifenLogger.logNetworkRequest(HttpMethod.POST, "consumers/:ad_id/meta", body, false);
    requestQueue.add(request);
    CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".setMeta()");
  }

  public static void upload() {
    CyrifenLogger.log("SDK_FLOW - METHOD_START", TAG + ".upload()");
    // loadUser runs checkInitialised, so calling before init throws rather than returning quietly.
    loadUser();
    // Null only when the stored JSON failed to parse and no earlier user was loaded.
    if (currentUser == null) {
      CyrifenLogger.log("SDK_FLOW", "User is null, nothing to upload");
      CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".upload()");
      return;
    }

    // Without a stored ad ID there is no route to post to, so the upload is skipped.
    final HashMap idParams = buildAdIdParams();
    if (idParams == null) {
      CyrifenLogger.log("SDK_FLOW", "No ad ID available yet, nothing to upload");
      CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".upload()");
      return;
    }

    // The body is {"lang": code}, e.g. a language whose getCode() returns "xx" gives
    // {"lang":"xx"}.
    final JSONObject body = buildUploadBody();
    if (body == null) {
      CyrifenLogger.log("WARNING", "Couldn't create request body, nothing to upload");
      CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".upload()");
      return;
    }

    // Posted to the details route for this ad ID; as with setMeta, the outcome is only logged.
    JsonObjectRequest request =
        new JsonObjectRequest(Request.Method.POST, ApiRoutes.consumerDetailsForAdId.getUrl(idParams), body,
                              new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                  CyrifenLogger
                                      .logNetworkResponse(HttpMethod.POST,
                                                          "consumers/:ad_id",
                                                          response, false);
                                }
                              },
                              new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                  CyrifenLogger
                                      .logNetworkError(HttpMethod.POST,
                                                       "consumers/:ad_id", error);
                                }
                              }) {
          // Signed the same way as setMeta: content type, the MD5 of the exact body string, and
          // the route path for this ad ID.
          @Override
          public Map getHeaders() {
            return ApiRequestUtils.getHeaders(storage, "POST", getBodyContentType(),
                                               ApiRequestUtils.base64Md5Hex(body.toString()),
                                               ApiRoutes.consumerDetailsForAdId.getPath(idParams));
          }
        };
    request.setTag(TAG)
           .setRetryPolicy(ApiRequestUtils.retryPolicy)
           .setShouldCache(false);
    if (requestQueue == null) {
      CyrifenLogger.log("ERROR", "Failed to make API call, requestQueue is NULL");
      CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".upload()");
      return;
    }
    CyrifenLogger.logNetworkRequest(HttpMethod.POST, "consumers/:ad_id", body, false);
    requestQueue.add(request);
    CyrifenLogger.log("SDK_FLOW - METHOD_END", TAG + ".upload()");
  }

  // Returns null while no ad ID is known yet
  private static HashMap buildAdIdParams() {
    String adId = ConsentManagerState.Companion.getStoredAdId();
    if (adId == null) {
      return null;
    }
    // E.g. a stored ad ID "abc" gives {"ad_id": "abc"}, the key matching the :ad_id segment in the
    // logged route names.
    HashMap idParams = new HashMap<>();
    idParams.put("ad_id", adId);
    return idParams;
  }

  /**
   * Reads currentUser directly, so it relies on upload having loaded a non-null user first.
   */
  private static JSONObject buildUploadBody() {
    final JSONObject body = new JSONObject();
    try {
      body.put("lang", currentUser.language.getCode());
    } catch (JSONException e) {
      // A JSON failure maps to null, which upload treats as nothing to send.
      return null;
    }
    return body;
  }

}
