package ai.cyrifen.sdk.core;

import ai.cyrifen.sdk.Cyrifen;
import ai.cyrifen.sdk.R;
import app.api.ApiRoutes;
import app.api.ConsentApprovalState;
import app.api.HttpMethod;
import app.config.ApiConfig;
import app.storage.SettingsStore;
import ai.cyrifen.sdk.callbacks.CyrifenCompletionCallback;
import consent.AndroidVersion;
import consent.ConfigStore;
import consent.ConsentFlowManager;
import ai.cyrifen.sdk.constants.ConsentState;
import ai.cyrifen.sdk.constants.ConsentType;
import ai.cyrifen.sdk.managers.RealmManager;
import viewholder.ConsentViewHolder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseArray;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsentManager {

    //<editor-fold desc="=== TAG ===">

    private static final String TAG = "ConsentManager";

    private static final String SDK_FLOW = "SDK_FLOW";
    private static final String METHOD_START = "SDK_FLOW - METHOD_START";
    private static final String METHOD_END = "SDK_FLOW - METHOD_END";
    private static final String STORAGE = "STORAGE - DATA";
    private static final String ERROR_JSON = "JSON_ERROR";
    private static final String ERROR = "ERROR";
    private static final String NETWORK = "NETWORK";
    private static final String WARNING = "WARNING";
    private static final String NONE = CyrifenLogger.NONE;

    //</editor-fold desc="=== TAG ===">


    //<editor-fold desc="Singleton">

    private static final ConsentManager INSTANCE = new ConsentManager();

    //</editor-fold desc="Singleton">


    //<editor-fold desc="High-level methods">

    /**
     * Initialization
     *
     * @param applicationContext Context used for fetching configuration and storing consents
     */
    public static void init(@NonNull Context applicationContext) {

        // Initialization is idempotent. A repeat call only recreates the request queue when it is
        // missing.
        if (!isInitialized()) {
            CyrifenLogger.init(applicationContext);
            CyrifenLogger.log(SDK_FLOW, "Initialising " + TAG);
            mStorage = MultiProcessStorage.openNamed(applicationContext, "cyrifen_multi_process_storage");
            requestQueue = Volley.newRequestQueue(applicationContext);
            ImageCacheManager.init(applicationContext);
            SettingsManager.init(applicationContext);
        } else {
            // Recreate the queue if it's missing
            if (requestQueue == null)
                requestQueue = Volley.newRequestQueue(applicationContext);
        }
    }

    /**
     * Verify if the component is already initialized
     *
     * @return True if initialized, false otherwise
     */
    private static boolean isInitialized() {
        // Only mStorage marks the manager as initialised.
        return mStorage != null;
    }

    /**
     * Throws an {@link IllegalStateException} if the manager hasn't been initialised yet.
     */
    private static void checkInitialized() {

        if (isInitialized()) return;

        throw new IllegalStateException(TAG + " has not yet been initialised.");
    }

    /**
     * Load all consents from storage
     */
    private static void loadConsents() {

        CyrifenLogger.log(METHOD_START, TAG + ".loadConsents()");

        checkInitialized();

        String consentsJson = ConfigStore.getConsentJson();
        // Null or empty stored text yields an empty map, never null. clear() writes an empty
        // string for exactly this case.
        if (consentsJson == null || consentsJson.isEmpty()) {
            CyrifenLogger.log(SDK_FLOW, "No consents in storage");
            mConsents = new HashMap<>();
            return;
        }

        // If the stored text is not a JSON array, mConsents keeps whatever it held before, which
        // may be null. A failure partway through the loop leaves a partly filled map.
        try {
            JSONArray dataArray = new JSONArray(consentsJson);

            CyrifenLogger.log(SDK_FLOW, "Creating new HashMap for consents");
            mConsents = new HashMap<>();

            int length = dataArray.length();
            for (int i = 0; i < length; i++) {
                // Each array element is a JSON string, not an object, matching serialize().
                // Entries that fail to parse are skipped, and a later entry of the same type
                // replaces an earlier one.
                Consent consent = Consent.fromJson(dataArray.getString(i));
                if (consent != null)
                    mConsents.put(consent.getType(), consent);
            }
            CyrifenLogger.log(SDK_FLOW, "Loaded " + mConsents.size() + " consents");
            CyrifenLogger.log(STORAGE, "Consents: " + consentsJson);
        } catch (JSONException e) {
            CyrifenLogger.log(ERROR_JSON, "Failed to load consents: " + e.getMessage());
        }

        CyrifenLogger.log(METHOD_END, TAG + ".loadConsents()");
    }

    /**
     * Erases all consents and related stored property from storage
     */
    public static void clear() {
        CyrifenLogger.log(METHOD_START, TAG + ".clear()");

        checkInitialized();

        if (mConsents != null) {
            mConsents.clear();
        }
        ConfigStore.setConsentJson("");

        CyrifenLogger.log(METHOD_END, TAG + ".clear()");
    }

    /**
     * Erases GDPR consent from storage
     */
    public static void clearGdprConsent() {
        CyrifenLogger.log(METHOD_START, TAG + ".clearGdprConsent()");

        checkInitialized();
        // Reloads first so the removal applies to what is stored rather than a stale in-memory
        // map.
        loadConsents();

        if (mConsents == null) {
            CyrifenLogger.log(METHOD_END, TAG + ".clearGdprConsent()");
            return;
        }

        final ConsentType type = ConsentType.TRACKING;

        Consent gdprConsent = mConsents.get(type);
        if (gdprConsent == null) {
            CyrifenLogger.log(METHOD_END, TAG + ".clearGdprConsent()");
            return;
        }

        mConsents.remove(type);
        storeConsents();

        CyrifenLogger.log(METHOD_END, TAG + ".clearGdprConsent()");
    }

    /**
     * Clears the stored location permission state of the tracking consent.
     */
    public static void clearLocationPermission() {
        CyrifenLogger.log(METHOD_START, TAG + ".clearLocationPermission()");

        checkInitialized();
        loadConsents();

        if (mConsents == null) {
            CyrifenLogger.log(METHOD_END, TAG + ".clearLocationPermission()");
            return;
        }

        final ConsentType type = ConsentType.TRACKING;

        Consent locationConsent = mConsents.get(type);
        if (locationConsent == null) {
            CyrifenLogger.log(METHOD_END, TAG + ".clearLocationPermission()");
            return;
        }

        // With the GDPR consent feature on, the whole tracking consent is removed. Otherwise only
        // its permission states and permission refuse count are reset, and the consent state is
        // kept.
        if (ConfigStore.loadConfiguration().usesGdprConsentFeature()) {
            mConsents.remove(type);
        } else {
            locationConsent.setSystemPermissionState(ConsentState.UNKNOWN);
            locationConsent.setSystemPermissionBackgroundState(ConsentState.UNKNOWN);
            locationConsent.updatePermissionRefuseCount(0);
        }

        storeConsents();

        CyrifenLogger.log(METHOD_END, TAG + ".clearLocationPermission()");
    }

    /**
     * Fetch ConsentModels from the server.
     *
     * If successful, continues with fetching user's Consents
     *
     * @param activity Activity responding to the response callback
     * @param callback Response containing a `boolean` value.
     *                 <br>True if no errors occured</br>
     *                 <br>False if any error occured</br>
     */
    private static void fetchConsentModels(Activity activity, @NonNull CyrifenCompletionCallback callback) {

        CyrifenLogger.log(METHOD_START, TAG + ".fetchConsentModels()");

        // An offline fetch fails without clearing stored consents, unlike the offline path in
        // fetchUserConsents, which calls clearAndFail.
        if (!ApiRequestUtils.isNetworkAvailable(activity)) {
            CyrifenLogger.log(NETWORK, "Network not available");
            fail(callback);
            CyrifenLogger.log(METHOD_END, TAG + ".fetchConsentModels()");
            return;
        }

        // Built once so the request URL and the header path come from identical parameters.
        final HashMap<String, Object> uriParams = getConsentModelsFetchParams();

        final JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                ApiRoutes.consentsForLanguage.getUrl(uriParams),
                null,
                response -> {
                    CyrifenLogger.logNetworkResponse(HttpMethod.GET, "consents/:language_key/android", response, false);
                    handleServerConsentModels(activity, response, callback);
                },
                error -> {
                    CyrifenLogger.logNetworkError(HttpMethod.GET, "consents/:language_key/android", error);
                    fail(callback);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                // The path passed here is built from the same parameters as the URL, and the MD5
                // is taken over an empty string because a GET sends no body.
                return ApiRequestUtils.getHeaders(
                        mStorage,
                        "GET",
                        "",
                        ApiRequestUtils.base64Md5Hex(""),
                        ApiRoutes.consentsForLanguage.getPath(uriParams)
                );
            }
        };
        // Caching is turned off so every fetch reaches the server instead of reusing a stored
        // response.
        request.setTag(TAG)
                .setRetryPolicy(ApiRequestUtils.retryPolicy)
                .setShouldCache(false);

        // If null, recreate the queue
        if (requestQueue == null) {
            CyrifenLogger.log(WARNING, "requestQueue is NULL, re-initialising queue....");
            requestQueue = Volley.newRequestQueue(activity.getApplicationContext());
        }

        CyrifenLogger.logNetworkRequest(HttpMethod.GET, "consents/:language_key/android");

        requestQueue.add(request);

        CyrifenLogger.log(METHOD_END, TAG + ".fetchConsentModels()");
    }

    /**
     * Handles server response for ConsentModels including data parsing and merging permission
     * consents into their consents.
     *
     * If successful, continues with fetching user's ConsentObjects
     *
     * @param activity Activity responding to the response callback
     * @param response Server response
     * @param callback Response containing a `boolean` value.
     *                 <br>True if no errors occurred</br>
     *                 <br>False if any error occurred</br>
     */
    private static void handleServerConsentModels(Activity activity, JSONObject response, @NonNull CyrifenCompletionCallback callback) {

        CyrifenLogger.log(METHOD_START, TAG + ".handleServerConsentModels()");

        // A missing data key clears the GDPR and location state before failing. An empty data
        // array fails without clearing anything.
        if (response == null || !response.has("data")) {
            CyrifenLogger.log(ERROR, "Invalid response");
            clearAndFail(callback);
            CyrifenLogger.log(METHOD_END, TAG + ".handleServerConsentModels()");
            return;
        }

        try {
            JSONArray dataArray = response.getJSONArray("data");
            if (dataArray.length() == 0) {
                CyrifenLogger.log(ERROR, "No data");
                fail(callback);
                CyrifenLogger.log(METHOD_END, TAG + ".handleServerConsentModels()");
                return;
            }

            final SparseArray<Consent> permissionConsents = new SparseArray<>();
            final List<Consent> standardConsents = new ArrayList<>();

            int length = dataArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject jsonObject = dataArray.getJSONObject(i);
                // getBoolean throws if is_system_permission is missing. That fails the whole
                // response through the JSONException handler, not just this entry.
                boolean isSystemPermission = jsonObject.getBoolean("is_system_permission");
                Consent consent = Consent.fromServerJson(jsonObject, isSystemPermission);
                if (consent != null) {
                    if (isSystemPermission) {
                        // Set permissionState based on real app permissions
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Don't change if we don't know about the permission
                            if (consent.getServerPermissionType() != null &&
                                    activity.checkSelfPermission(consent.getServerPermissionType()) != PackageManager.PERMISSION_GRANTED) {
                                // Missing permission
                                consent.setSystemPermissionState(
                                        consent.getSystemPermissionRefuseCount() == 0 ? ConsentState.UNKNOWN : ConsentState.REFUSED
                                );
                            }
                        }
                        // Store it for later
                        permissionConsents.put(consent.getServerId(), consent);
                    } else {
                        standardConsents.add(consent);
                    }
                }
            }

            // By now, ConsentModels were parsed and we join permissions-only Consents with real Consents
            for (Consent standardConsent : standardConsents) {
                // A permission id of zero or less means the consent has no linked permission.
                // Permission entries that no consent links to are dropped, because only standard
                // consents reach mConsents.
                int permissionId = standardConsent.getServerPermissionId();
                if (permissionId > 0) {
                    if (permissionConsents.indexOfKey(permissionId) >= 0) {
                        Consent permissionConsent = permissionConsents.get(permissionId);
                        standardConsent.mergePermission(permissionConsent);
                    }
                }
            }

            // toMap keeps the last consent of each type, so duplicate types in the response
            // overwrite earlier ones.
            mConsents = toMap(standardConsents);
            if (mConsents.isEmpty()) {
                CyrifenLogger.log(ERROR, "No consents after parsing");
                fail(callback);
                CyrifenLogger.log(METHOD_END, TAG + ".handleServerConsentModels()");
                return;
            }
            // The models are stored before the user consents are fetched. If the second request
            // fails, clearAndFail then removes parts of what was just stored.
            storeConsents();

            fetchUserConsents(activity, callback);
        } catch (JSONException e) {
            CyrifenLogger.log(ERROR_JSON, "Failed to parse consents: " + e.getMessage());
            e.printStackTrace();
            fail(callback);
        }

        CyrifenLogger.log(METHOD_END, TAG + ".handleServerConsentModels()");
    }

    /**
     * Fetch ConsentObjects (user's Consent preferences) from the server.
     *
     * If successful, continues with handling the response
     *
     * @param activity Activity responding to the response callback
     * @param callback Response containing a `boolean` value.
     *                 <br>True if no errors occurred</br>
     *                 <br>False if any error occurred</br>
     */
    private static void fetchUserConsents(Activity activity, @NonNull CyrifenCompletionCallback callback) {

        CyrifenLogger.log(METHOD_START, TAG + ".fetchUserConsents()");

        // Offline here clears the GDPR consent or location permission (depending on configuration)
        // before failing.
        if (!ApiRequestUtils.isNetworkAvailable(activity)) {
            CyrifenLogger.log(NETWORK, "Network not available");
            clearAndFail(callback);
            CyrifenLogger.log(METHOD_END, TAG + ".fetchUserConsents()");
            return;
        }

        final HashMap<String, Object> uriParams = getUserConsentsFetchParams();

        final JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                ApiRoutes.consentForAdId.getUrl(uriParams),
                null,
                response -> {
                    CyrifenLogger.logNetworkResponse(HttpMethod.GET, "consent/:ad_id", response, false);
                    handleServerUserConsents(activity, response, callback);
                },
                error -> {
                    CyrifenLogger.logNetworkError(HttpMethod.GET, "consent/:ad_id", error);
                    clearAndFail(callback);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                return ApiRequestUtils.getHeaders(
                        mStorage,
                        "GET",
                        "",
                        ApiRequestUtils.base64Md5Hex(""),
                        ApiRoutes.consentForAdId.getPath(uriParams)
                );
            }
        };
        request.setTag(TAG)
                .setRetryPolicy(ApiRequestUtils.retryPolicy)
                .setShouldCache(false);

        // If null, recreate the queue
        if (requestQueue == null) {
            CyrifenLogger.log(WARNING, "requestQueue is NULL, re-initialising queue....");
            requestQueue = Volley.newRequestQueue(activity.getApplicationContext());
        }

        CyrifenLogger.logNetworkRequest(HttpMethod.GET, "consent/:ad_id");

        requestQueue.add(request);

        CyrifenLogger.log(METHOD_END, TAG + ".fetchUserConsents()");
    }

    /**
     * Handles server response for ConsentObject including data parsing and storing.
     *
     * @param activity Activity responding to the response callback
     * @param response Server response
     * @param callback Response containing a `boolean` value.
     *                 <br>True if no errors occurred</br>
     *                 <br>False if any error occurred</br>
     */
    private static void handleServerUserConsents(Activity activity, JSONObject response, @NonNull CyrifenCompletionCallback callback) {

        CyrifenLogger.log(METHOD_START, TAG + ".handleServerUserConsents()");

        if (response == null || !response.has("data")) {
            CyrifenLogger.log(ERROR, "Invalid response");
            clearAndFail(callback);
            CyrifenLogger.log(METHOD_END, TAG + ".handleServerUserConsents()");
            return;
        }

        try {
            JSONArray dataArray = response.getJSONArray("data");
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject jsonObject = dataArray.getJSONObject(i);
                handleServerUserConsent(jsonObject);
            }

            // mConsents was filled by handleServerConsentModels earlier in this chain. An empty
            // data array is accepted as long as that map is not empty.
            if (mConsents.isEmpty()) {
                CyrifenLogger.log(ERROR, "No consents after parsing");
                fail(callback);
                CyrifenLogger.log(METHOD_END, TAG + ".handleServerUserConsents()");
                return;
            }
            storeConsents();

            startAfterFetch(activity, callback);
        } catch (JSONException e) {
            CyrifenLogger.log(ERROR_JSON, "Failed to parse consents: " + e.getMessage());
            e.printStackTrace();
            clearAndFail(callback);
        }

        CyrifenLogger.log(METHOD_END, TAG + ".handleServerUserConsents()");
    }

    /**
     * Parsing a ConsentObject and storing it's data
     *
     * @param consentObject Server object for the Consent
     */
    private static void handleServerUserConsent(JSONObject consentObject) {

        CyrifenLogger.log(METHOD_START, TAG + ".handleServerUserConsent()");

        if (consentObject == null || !consentObject.has("type") || !consentObject.has("state")) {
            CyrifenLogger.log(ERROR, "Null or missing type or state");
            CyrifenLogger.log(METHOD_END, TAG + ".handleServerUserConsent()");
            return;
        }

        try {
            final String serverType = consentObject.getString("type");
            if (serverType == null || serverType.isEmpty()) {
                CyrifenLogger.log(ERROR, "Invalid type");
                CyrifenLogger.log(METHOD_END, TAG + ".handleServerUserConsent()");
                return;
            }

            // Incoming states are compared with ACCEPTED.ordinal(), while uploads send 1 for
            // ACCEPTED and 0 for anything else. The two agree only while ACCEPTED is the constant
            // at index 1 of ConsentState, so reordering that enum changes how server states are
            // read.
            final int state = consentObject.getInt("state");

            final boolean isApproved = state == ConsentState.ACCEPTED.ordinal();

            // Only the first consent whose server type, permission type or background permission
            // type matches is updated. Within one consent the checks run in that order.
            for (Consent consent : mConsents.values()) {
                if (serverType.equals(consent.getServerType())) {
                    // Only the consent and foreground permission branches take refuse_count from
                    // the server. The background branch leaves counts unchanged.
                    if (consentObject.has("refuse_count")) {
                        consent.updateRefuseCount(consentObject.getInt("refuse_count"));
                    }

                    // A consent that is locally REFUSED stays refused even if the server reports
                    // approval. The permission branches below check the consent's state as well,
                    // not the permission's own state.
                    if (consent.getState() != ConsentState.REFUSED && isApproved) {
                        consent.approve();
                    } else {
                        consent.refuse();
                    }
                    return;
                } else if (serverType.equals(consent.getServerPermissionType())) {
                    if (consentObject.has("refuse_count")) {
                        consent.updatePermissionRefuseCount(consentObject.getInt("refuse_count"));
                    }

                    if (consent.getState() != ConsentState.REFUSED && isApproved) {
                        consent.approvePermission();
                    } else {
                        consent.refusePermission();
                    }
                    return;
                } else if (serverType.equals(consent.getServerBackgroundPermissionType())) {
                    if (consent.getState() != ConsentState.REFUSED && isApproved) {
                        consent.approveBackgroundPermission();
                    } else {
                        consent.refuseBackgroundPermission();
                    }
                    return;
                }
            }
        } catch (JSONException e) {
            CyrifenLogger.log(ERROR_JSON, "Failed to parse user consent: " + e.getMessage());
            e.printStackTrace();
        }

        CyrifenLogger.log(METHOD_END, TAG + ".handleServerUserConsent()");
    }

    /**
     * Build parameters for make a call {@link com.android.volley.toolbox.JsonObjectRequest}
     *
     * @return Formatted parameters for the request
     */
    @NonNull
    private static HashMap<String, Object> getConsentModelsFetchParams() {
        final HashMap<String, Object> params = new HashMap<>();
        params.put("language_key", getUserLanguage());
        return params;
    }

    /**
     * Returns the user's language code, or the default locale if no language is set
     *
     * @return String representing the language
     */
    @NonNull
    private static String getUserLanguage() {
        final LanguageSettings user = CyrifenUserManager.getUser();
        if (user != null) {
            if (user.language != null) {
                return user.language.getCode();
            }
        }
        // Falls back to the default locale's full form, for example en_US rather than en.
        return Locale.getDefault().toString();
    }

    /**
     * Build parameters for make a call {@link com.android.volley.toolbox.JsonObjectRequest}
     *
     * @return Formatted parameters for the request
     */
    @NonNull
    private static HashMap<String, Object> getUserConsentsFetchParams() {
        final HashMap<String, Object> params = new HashMap<>();
        params.put("ad_id", AdvertisingManager.getStoredAdId());
        return params;
    }

    //</editor-fold desc="High-level methods">


    //<editor-fold desc="=== Consent storage">


    //=== Properties ===================================================================================================

    /**
     * Object for using the storage
     */
    private static MultiProcessStorage mStorage;

    /**
     * Map for containing all the consents
     */
    private static HashMap<ConsentType, Consent> mConsents;

    /**
     * Currently running consent flow
     */
    private static ConsentFlow mConsentFlow;

    /**
     * Queue for the network requests
     */
    private static RequestQueue requestQueue;


    //=== Data Management ==============================================================================================

    /**
     * Serialize the content of the given map
     *
     * @param consents Map of consents to be serialized
     * @return JSONArray serialized as a string
     */
    private static String serialize(HashMap<ConsentType, Consent> consents) {

        // A null map serializes to an empty string, which loadConsents reads as no consents.
        if (consents == null) return "";

        final JSONArray consentsArray = new JSONArray();
        for (Consent consent : consents.values()) {
            // Each consent is added as its JSON text, giving an array of strings. loadConsents
            // reads these back with getString.
            consentsArray.put(consent.getJson().toString());
        }
        return consentsArray.toString();
    }

    private static void storeConsents() {

        CyrifenLogger.log(METHOD_START, TAG + ".storeConsents()");

        checkInitialized();

        // An empty map is never written, so the previous stored content stays in place. Only
        // clear() empties storage.
        if (mConsents == null || mConsents.isEmpty()) {
            CyrifenLogger.log(NONE, "Nothing to store");
            return;
        }

        ConfigStore.setConsentJson(serialize(mConsents));

        CyrifenLogger.log(METHOD_END, TAG + ".storeConsents()");
    }

    //</editor-fold desc="=== Consent storage">


    //<editor-fold desc="Consent flow">

    private static void startAfterFetch(Activity activity, CyrifenCompletionCallback callback) {
        loadConsents();

        // After a fetch, HAS_NONE and ALL_APPROVED_OR_REFUSED fail. HAS_UNKNOWN runs the dialog
        // flow and then uploads.
        switch (getAllConsentsStateForAsking(activity)) {
            case HAS_NONE:
            case ALL_APPROVED_OR_REFUSED:
                fail(callback);
                return;
            case ALL_APPROVED:
                succeed(callback);
                return;
            case HAS_UNKNOWN:
                askAllConsents(
                        activity, consentTypes -> uploadConsents(activity.getApplicationContext(), success -> {
                            // Completion is judged by the lenient starting state, not the asking
                            // state, and the upload's own result is ignored. A user who granted
                            // only the foreground permission can therefore still succeed here.
                            final ConsentApprovalState state = getAllConsentsStateForStarting(activity);
                            if (state != ConsentApprovalState.ALL_APPROVED) {
                                fail(callback);
                            } else {
                                succeed(callback);
                            }
                        })
                );
                return;
            default:
                return;
        }
    }

    /**
     * Starts the consent flow. What to do depends on the following factors:
     * - Do we have all consents in storage?
     * - Do we have all consents approved/rejected?
     * - Do we have all consents approved?
     *
     * @param activity Current {@link Activity} to be attached to the dialog
     * @param callback Response containing a `boolean` value.
     *                 <br>True if no errors occurred</br>
     *                 <br>False if any error occurred</br>
     */
    public static void start(Activity activity, @NonNull CyrifenCompletionCallback callback) {
        CyrifenLogger.log(METHOD_START, TAG + ".start()");

        // Decides from stored consents only. HAS_NONE starts the two-step fetch, which reports to
        // the callback later.
        loadConsents();

        CyrifenLogger.log(SDK_FLOW, "Getting all consent states...");
        ConsentApprovalState consentsApprovalState = getAllConsentsStateForAsking(activity);

        switch (consentsApprovalState) {
            case HAS_NONE:
                CyrifenLogger.log(NONE, "HAS_NONE");
                CyrifenLogger.log(SDK_FLOW, "Fetching consent models...");
                fetchConsentModels(activity, callback);
                break;
            case ALL_APPROVED:
                CyrifenLogger.log(NONE, "ALL_APPROVED");
                CyrifenLogger.log(SDK_FLOW, "Uploading changes to server");
                // The upload runs in the background. Success is reported at once, without waiting
                // for the upload or its result.
                uploadConsents(activity.getApplicationContext(), success -> {
                });
                succeed(callback);
                break;
            case ALL_APPROVED_OR_REFUSED:
                CyrifenLogger.log(NONE, "ALL_APPROVED_OR_REFUSED");
                CyrifenLogger.log(SDK_FLOW, "Uploading changes to server");
                uploadConsents(activity.getApplicationContext(), success -> {
                });
                fail(callback);
                break;
            case HAS_UNKNOWN:
                CyrifenLogger.log(NONE, "HAS_UNKNOWN");
                CyrifenLogger.log(SDK_FLOW, "Asking all consents");
                askAllConsents(
                        activity, consentTypes -> uploadConsents(activity.getApplicationContext(), success -> {
                            final ConsentApprovalState state = getAllConsentsStateForStarting(activity);
                            if (state != ConsentApprovalState.ALL_APPROVED) {
                                fail(callback);
                            } else {
                                succeed(callback);
                            }
                        })
                );
                break;
        }

        CyrifenLogger.log(METHOD_END, TAG + ".start()");
    }

    /**
     * Never shows UI and uses the lenient starting state. Only ALL_APPROVED succeeds.
     */
    public static void startFromBackground(Context context, @NonNull CyrifenCompletionCallback callback) {
        CyrifenLogger.log(METHOD_START, TAG + ".startFromBackground()");

        loadConsents();

        CyrifenLogger.log(SDK_FLOW, "Getting all consent states...");
        ConsentApprovalState consentsApprovalState = getAllConsentsStateForStarting(context);

        switch (consentsApprovalState) {
            case HAS_NONE:
            case ALL_APPROVED_OR_REFUSED:
            case HAS_UNKNOWN:
                CyrifenLogger.log(SDK_FLOW, "Not ALL_APPROVED");
                fail(callback);
                break;
            case ALL_APPROVED:
                CyrifenLogger.log(SDK_FLOW, "ALL_APPROVED");
                succeed(callback);
                break;
        }

        CyrifenLogger.log(METHOD_END, TAG + ".startFromBackground()");
    }

    /**
     * Uses the strict asking state. HAS_NONE and HAS_UNKNOWN both need interaction, so an empty
     * store returns true.
     */
    public static boolean needsUserInteraction(Context context) {
        loadConsents();
        ConsentApprovalState consentsApprovalState = getAllConsentsStateForAsking(context);

        if (consentsApprovalState == ConsentApprovalState.ALL_APPROVED || consentsApprovalState == ConsentApprovalState.ALL_APPROVED_OR_REFUSED)
            return false;

        return true;
    }

    /**
     * Get Unapproved consent types
     */
    public static ConsentType[] getUnapprovedConsentTypes() {

        // Reloads only when the map is null. A type with no stored consent counts as unapproved.
        if (mConsents == null) loadConsents();

        final ConsentType[] allConsentTypes = ConsentType.all();
        final List<ConsentType> unapprovedTypes = new ArrayList<>();

        for (ConsentType type : allConsentTypes) {
            // If there is no stored consent for this type
            // or if the user hasn't clicked to accept yet
            // add the ConsentType to the resulting array
            if (!(mConsents.containsKey(type) && mConsents.get(type).getState() == ConsentState.ACCEPTED)) {
                unapprovedTypes.add(type);
            }
        }

        CyrifenLogger.log(NONE, "Unapproved ConsentTypes: " + unapprovedTypes);

        return unapprovedTypes.toArray(new ConsentType[0]);
    }

    /**
     * @return True if there are Consents which user haven't approved, false if all Consents have been approved
     */
    public static boolean hasUnapprovedConsents() {
        return getUnapprovedConsentTypes().length > 0;
    }

    /**
     * Get missing consent types
     */
    public static ConsentType[] getMissingConsentTypes() {

        // Unlike getUnapprovedConsentTypes, this also reloads when the map is empty.
        if (mConsents == null || mConsents.isEmpty()) loadConsents();

        final ConsentType[] allConsentTypes = ConsentType.all();
        final List<ConsentType> missingTypes = new ArrayList<>();

        for (ConsentType type : allConsentTypes) {
            if (!mConsents.containsKey(type)) {
                missingTypes.add(type);
            }
        }

        CyrifenLogger.log(NONE, "Missing ConsentTypes: " + missingTypes);

        return missingTypes.toArray(new ConsentType[0]);
    }


    public static boolean hasMissingConsents() {
        return getMissingConsentTypes().length > 0;
    }

    public static void askAllConsents(Activity activity, ConsentResponse consentResponse) {
        askConsents(activity, ConsentType.all(), consentResponse);
    }

    public static void askConsents(Activity activity, ConsentType[] consentsToAsk, ConsentResponse consentResponse) {

        CyrifenLogger.log(METHOD_START, TAG + ".askConsents()");

        RealmManager.init(activity);

        // In each early exit a non-null response gets exactly one onConsentsAnswered call with an
        // empty array.
        if (activity == null || consentsToAsk == null || consentsToAsk.length == 0) {
            CyrifenLogger.log(NONE, "Activity is NULL or no consent types, nothing to do");
            if (consentResponse != null)
                consentResponse.onConsentsAnswered(new ConsentType[0]);
            CyrifenLogger.log(METHOD_END, TAG + ".askConsents()");
            return;
        }

        // The timing gate is checked before the ad ID. Only finishConsentFlow moves the timestamp,
        // so skipped calls do not delay the next attempt.
        if (!isValidConsentRequestTiming()) {
            CyrifenLogger.log(NONE, "Don't start, already asked recently");
            if (consentResponse != null)
                consentResponse.onConsentsAnswered(new ConsentType[0]);
            CyrifenLogger.log(METHOD_END, TAG + ".askConsents()");
            return;
        }

        if (!AdvertisingManager.hasConsent()) {
            CyrifenLogger.log(NONE, "Don't start, no valid ad ID");
            if (consentResponse != null)
                consentResponse.onConsentsAnswered(new ConsentType[0]);
        } else {
            loadConsents();
            // The flow is kept in a static field so permission results can resume it. A new call
            // replaces any flow still running.
            mConsentFlow = new ConsentFlow(activity, consentsToAsk, consentResponse);
            askConsent(mConsentFlow);
        }

        CyrifenLogger.log(METHOD_END, TAG + ".askConsents()");
    }

    private static boolean isValidConsentRequestTiming() {

        // Only ask again once the sync interval has passed since the last request, unless consents are forced

        long lastRequestTimestamp = SettingsStore.getLongSetting("state.lastConsentRequestTimestamp", 0L);

        // Asking is allowed only strictly after a full sync interval since the last request.
        // Example: with an interval of 3,600,000 ms and a stored timestamp T, asking is allowed
        // only once the current time exceeds T + 3,600,000. The default of 0 means asking has
        // never happened, so it is allowed.
        if (Cyrifen.isForceConsents() || lastRequestTimestamp < System.currentTimeMillis() - ApiConfig.syncIntervalMs) {
            return true;
        }

        return false;
    }

    /**
     * Resets consents for {@link ConsentType}.
     *
     * @param context {@link Context} used for uploading the consents
     * @param types {@link ConsentType}s to reset
     */
    public static void resetConsents(Context context, ConsentType[] types) {

        // Null or empty input does nothing, and nothing is uploaded.
        if (types == null || types.length == 0) return;

        loadConsents();

        for (ConsentType type : types) {
            if (mConsents.containsKey(type)) {
                resetConsent(mConsents.get(type));
            }
        }

        storeConsents();

        // The reset is stored first, and the upload result is ignored.
        uploadConsents(context, aBoolean -> {
        });
    }

    /**
     * Reset all consents for default, *all* option for {@link #resetConsents(Context, ConsentType[])}.
     *
     * @param context {@link Context} used for uploading the consents
     */
    public static void resetAllConsents(Context context) {

        resetConsents(context, ConsentType.all());
    }

    /**
     * After Android OS asks for permission, callback happens inside an Activity.
     * Person working with SDK has to manually connect the result
     * and to trigger this method by using the onRequestPermissions() method.
     *
     * @param requestCode  Request code for permissions
     * @param permissions  Permissions as String array
     * @param grantResults Grant results list
     * @param context      {@link Context} for accessing the stored value
     * @return {@code True} if it's a response to a consent question, {@code False} otherwise
     */
    public static boolean onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults, Context context) {
        if (requestCode != ConsentType.TRACKING.getRequestCode()) {
            return ConsentFlowManager.INSTANCE.onRequestPermissionResult(requestCode, permissions, grantResults, context);
        }
        // This class's own consent flow asked for the tracking permissions (askPermissions).
        onTrackingPermissionsResult(ConsentType.TRACKING.hasPermissions(context), ConsentType.TRACKING.hasBackgroundPermission(context));
        return true;
    }

    /**
     * Marks the tracking system permission as refused, stores it and uploads it to the server.
     *
     * @param context  Context for accessing different components
     * @param callback Response containing a `boolean` value.
     *                 <br>True if no errors occurred</br>
     *                 <br>False if any error occurred</br>
     */
    public static void refuseTrackingPermission(Context context, @NonNull CyrifenCompletionCallback callback) {
        loadConsents();

        final String adId = AdvertisingManager.getStoredAdId();

        // A stored ad ID is required before any consent is changed.
        if (adId == null || adId.isEmpty()) {
            callback.onCompleted(false);
            return;
        }

        if (mConsents == null || mConsents.isEmpty() || !mConsents.containsKey(ConsentType.TRACKING)) {
            callback.onCompleted(false);
            return;
        }

        final Consent consent = mConsents.get(ConsentType.TRACKING);
        // The refusal is stored before uploading, so it stays local even if the upload fails.
        consent.refusePermission();
        storeConsents();

        JSONObject postBody = getUploadDataForPermission(context, consent, adId);
        if (postBody == null) {
            callback.onCompleted(false);
            return;
        }

        uploadConsent(context, postBody, callback);
    }

    /**
     * Sync the current Consents with the server
     *
     * @param context  Context for accessing different components
     * @param callback Response containing a `boolean` value.
     *                 <br>True if no errors occurred</br>
     *                 <br>False if any error occurred</br>
     */
    private static void uploadConsents(Context context, @NonNull CyrifenCompletionCallback callback) {
        CyrifenLogger.log(METHOD_START, TAG + ".uploadConsents()");

        RealmManager.init(context);
        if (!ApiRequestUtils.isNetworkAvailable(context)) {
            CyrifenLogger.log(NETWORK, "Network not available");
            callback.onCompleted(false);
            CyrifenLogger.log(METHOD_END, TAG + ".uploadConsents()");
            return;
        }

        // Having nothing to upload counts as success.
        if (mConsents == null || mConsents.isEmpty()) {
            CyrifenLogger.log(NONE, "No consents to upload");
            callback.onCompleted(true);
            CyrifenLogger.log(METHOD_END, TAG + ".uploadConsents()");
            return;
        }

        // Without a valid ad ID nothing is uploaded and the caller gets false.
        if (!AdvertisingManager.hasConsent()) {
            CyrifenLogger.log(WARNING, "No valid ad ID");
            callback.onCompleted(false);
            CyrifenLogger.log(METHOD_END, TAG + ".uploadConsents()");
            return;
        }

        final String adId = AdvertisingManager.getStoredAdId();

        // Both latches start at three per consent, one per slot (consent, permission, background),
        // since each slot falls back to a default type. Every consent then counts the process latch
        // down three times, whether or not an upload went out. Each successful upload also counts
        // the success latch down once. The upload callback that brings the process latch to zero
        // reports true only if the success latch has reached zero as well. The latches are used
        // only as counters here; nothing waits on them.
        final CountDownLatch uploadProcessesLatch = new CountDownLatch(mConsents.size() * 3);
        final CountDownLatch uploadSuccessesLatch = new CountDownLatch(mConsents.size() * 3);

        CyrifenLogger.log(SDK_FLOW, "Starting upload...");
        for (Consent consent : mConsents.values()) {
            final JSONObject consentPostBody = getUploadDataForConsent(consent, adId);
            if (consentPostBody != null) {
                CyrifenLogger.log(NONE, "CU 1. uploading consent");
                // Each upload's callback counts down the shared latches. The overall callback
                // fires from whichever upload finishes last.
                uploadConsent(context, consentPostBody, success -> {
                    CyrifenLogger.log(NONE, "CU 1. => " + success);
                    uploadProcessesLatch.countDown();
                    if (success) uploadSuccessesLatch.countDown();
                    if (uploadProcessesLatch.getCount() == 0)
                        callback.onCompleted(uploadSuccessesLatch.getCount() == 0);
                });
            } else {
                CyrifenLogger.log(NONE, "CU 1. No consent to upload");
                uploadProcessesLatch.countDown();
            }

            final JSONObject permissionPostBody = getUploadDataForPermission(context, consent, adId);
            // Permission and background uploads go out only when the consent body was built. That
            // body is null only for a null consent or a JSON failure.
            if (consentPostBody != null && permissionPostBody != null) {
                CyrifenLogger.log(NONE, "CU 2. uploading permission");
                uploadConsent(context, permissionPostBody, success -> {
                    CyrifenLogger.log(NONE, "CU 2. => " + success);
                    uploadProcessesLatch.countDown();
                    if (success) uploadSuccessesLatch.countDown();
                    if (uploadProcessesLatch.getCount() == 0)
                        callback.onCompleted(uploadSuccessesLatch.getCount() == 0);
                });
            } else {
                CyrifenLogger.log(NONE, "CU 2. No permission to upload");
                uploadProcessesLatch.countDown();
            }

            final JSONObject backgroundPermissionPostBody = getUploadDataForBackgroundPermission(context, consent, adId);
            if (consentPostBody != null && backgroundPermissionPostBody != null) {
                CyrifenLogger.log(NONE, "CU 3. uploading background permission");
                uploadConsent(context, backgroundPermissionPostBody, success -> {
                    CyrifenLogger.log(NONE, "CU 3. => " + success);
                    uploadProcessesLatch.countDown();
                    if (success) uploadSuccessesLatch.countDown();
                    if (uploadProcessesLatch.getCount() == 0)
                        callback.onCompleted(uploadSuccessesLatch.getCount() == 0);
                });
            } else {
                CyrifenLogger.log(NONE, "CU 3. No background permission to upload");
                uploadProcessesLatch.countDown();
            }
        }

        CyrifenLogger.log(METHOD_END, TAG + ".uploadConsents()");
    }

    private static JSONObject getUploadDataForPermission(Context context, Consent consent, String adId) {

        if (consent == null) return null;

        final JSONObject postBody = new JSONObject();

        try {
            postBody.put("ad_id", adId);
            // The permission upload always uses the fixed type inapp_permission, not the consent's
            // server permission type.
            postBody.put("type", "inapp_permission");
            // ACCEPTED is sent as 1. UNKNOWN and REFUSED are both sent as 0, so the server cannot
            // tell them apart.
            postBody.put("state", consent.getSystemPermissionState(context) == ConsentState.ACCEPTED ? 1 : 0);
            // All three upload bodies send the same version value.
            postBody.put("version", 201807);
            postBody.put("refuse_count", consent.getSystemPermissionRefuseCount());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return postBody;
    }

    private static JSONObject getUploadDataForConsent(Consent consent, String adId) {

        if (consent == null) return null;

        final JSONObject postBody = new JSONObject();

        try {
            postBody.put("ad_id", adId);
            // A consent without a server type is uploaded under the fallback type gdpr.
            postBody.put("type", consent.getServerType() != null ? consent.getServerType() : "gdpr");
            postBody.put("state", consent.getState() == ConsentState.ACCEPTED ? 1 : 0);
            postBody.put("version", 201807);
            postBody.put("refuse_count", consent.getRefuseCount());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return postBody;
    }

    private static JSONObject getUploadDataForBackgroundPermission(Context context, Consent consent, String adId) {

        if (consent == null) return null;

        final JSONObject postBody = new JSONObject();

        try {
            postBody.put("ad_id", adId);
            // The background upload falls back to always_permission and reuses the foreground
            // permission refuse count.
            postBody.put("type", consent.getServerBackgroundPermissionType() != null ? consent.getServerBackgroundPermissionType() : "always_permission");
            postBody.put("state", consent.getSystemPermissionBackgroundState(context) == ConsentState.ACCEPTED ? 1 : 0);
            postBody.put("version", 201807);
            postBody.put("refuse_count", consent.getSystemPermissionRefuseCount());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return postBody;
    }

    /**
     * Sends the passed consent data to the server
     *
     * @param context  Context for accessing different components
     * @param body     Data sent to the server as JSON
     * @param callback Response containing a `boolean` value.
     *                 <br>True if no errors occurred</br>
     *                 <br>False if any error occurred</br>
     */
    private static void uploadConsent(Context context, @NonNull JSONObject body, @NonNull CyrifenCompletionCallback callback) {
        CyrifenLogger.log(METHOD_START, TAG + ".uploadConsent()");

        final JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                ApiRoutes.consent.getUrl(),
                body,
                response -> {
                    CyrifenLogger.logNetworkResponse(HttpMethod.POST, "consent", response, false);
                    // The response body is not parsed
                    callback.onCompleted(true);
                },
                error -> {
                    CyrifenLogger.logNetworkError(HttpMethod.POST, "consent", error);
                    callback.onCompleted(false);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                // The MD5 is computed over body.toString(), so it matches the sent body only while
                // the JSONObject is left unchanged after this request is built.
                return ApiRequestUtils.getHeaders(
                        mStorage,
                        "POST",
                        getBodyContentType(),
                        ApiRequestUtils.base64Md5Hex(body.toString()),
                        ApiRoutes.consent.getPath()
                );
            }
        };
        request.setTag(TAG)
                .setRetryPolicy(ApiRequestUtils.retryPolicy)
                .setShouldCache(false);

        // If null, recreate the queue
        if (requestQueue == null) {
            CyrifenLogger.log(WARNING, "requestQueue is NULL, re-initialising queue....");
            // Unlike the fetch paths, this recreates the queue from the given context directly.
            requestQueue = Volley.newRequestQueue(context);
        }

        CyrifenLogger.logNetworkRequest(HttpMethod.POST, "consent", body, false);

        requestQueue.add(request);

        CyrifenLogger.log(METHOD_END, TAG + ".uploadConsent()");
    }

    /**
     * Main method for the consent flow.
     * Passing a ConsentFlow object with information about the scope of ConsentTypes.
     * <p>
     * Consents will be checked one after another if they have a value or not and
     * if not, a dialog will appear asking for the Consent.
     *
     * @param flow ConsentFlow object with information about the scope of ConsentTypes
     */
    private static void askConsent(ConsentFlow flow) {
        // Steps either recurse straight to the next type or wait on a dialog or a permission
        // result. When no type is left, the flow finishes and responds.
        if (!flow.hasMore()) {
            finishConsentFlow(flow);
            return;
        }

        final ConsentType type = flow.getConsentType();

        // If there is no stored Consent for this ConsentType
        if (!mConsents.containsKey(type)) {
            // set the consentState of this Consent to UNKNOWN
            flow.setConsentState(type, ConsentState.UNKNOWN);
            // and continue flow
            askConsent(flow.getNext());
            return;
        }

        final Consent consent = mConsents.get(type);

        // If the Consent hasn't been accepted yet
        if (consent.getState() != ConsentState.ACCEPTED) {
            CyrifenLogger.log(NONE, "Consent refuse count = " + consent.getRefuseCount());
            CyrifenLogger.log(NONE, "Max consent refuse count = " + consent.getMaxConsentRefuseCount());
            // Stop unless forced, or when the consent feature is off or the consent was refused too often
            if (!Cyrifen.isForceConsents() &&
                    (!ConfigStore.isGdprConsent() ||
                            consent.getRefuseCount() >= consent.getMaxConsentRefuseCount())) {
                finishConsentFlow(flow);
                return;
            }
            showConsentDialog(flow, consent);
            return;
        }

        // An accepted consent can still trigger the permission dialog.
        if (shouldAskPermissions(flow, consent)) {
            showPermissionDialog(flow, consent);
            return;
        }

        askConsent(flow.getNext());
    }

    private static void finishConsentFlow(ConsentFlow flow) {
        storeConsents();
        flow.respond();
        // The timestamp is written on every finish, including early stops. That gates the next
        // askConsents even when no dialog was shown.
        SettingsStore.saveLongSetting("state.lastConsentRequestTimestamp", System.currentTimeMillis());
    }

    /**
     * Resets the consent value for a given consent.
     */
    private static void resetConsent(Consent consent) {

        if (consent == null) return;

        consent.reset();
    }

    /**
     * Get current local consent state for given consent type.
     *
     * @param consentType to get current consent state for.
     * @return {@link ConsentState}
     */
    public static ConsentState getConsentState(ConsentType consentType) {

        checkInitialized();
        loadConsents();

        if (mConsents == null || !mConsents.containsKey(consentType))
            return ConsentState.UNKNOWN;

        return mConsents.get(consentType).getState();
    }

    /**
     * Locally update single consent software state
     *
     * @param activity    Current {@link Activity} used for fetching the consents if none are stored
     * @param consentType {@link ConsentType}
     * @param state       {@link ConsentState} to set
     * @param callback    Response containing a `boolean` value.
     *                    <br>True if no errors occurred</br>
     *                    <br>False if any error occurred</br>
     */
    public static void updateConsent(Activity activity, ConsentType consentType, ConsentState state, @NonNull CyrifenCompletionCallback callback) {
        CyrifenLogger.log(METHOD_START, TAG + ".updateConsent(" + consentType + ", " + state + ")");

        checkInitialized();
        loadConsents();

        if (mConsents == null) {
            CyrifenLogger.log(WARNING, "No consents yet, creating container");
            mConsents = new HashMap<>();
            fail(callback);
            return;
        }

        if (mConsents.isEmpty()) {
            CyrifenLogger.log(WARNING, "No consents in storage, fetching them from server");
            // The fetch outcome is ignored. Finalizing runs when the fetch chain reports, whether
            // or not it succeeded.
            fetchConsentModels(activity, success -> finalizeUpdateConsent(consentType, state, callback));
            return;
        }

        finalizeUpdateConsent(consentType, state, callback);
    }

    private static void finalizeUpdateConsent(ConsentType consentType, ConsentState state, @NonNull CyrifenCompletionCallback callback) {
        if (mConsents == null) {
            CyrifenLogger.log(METHOD_END, TAG + ".updateConsent()");
            fail(callback);
            return;
        }

        Consent consent = mConsents.get(consentType);
        if (consent == null) {
            CyrifenLogger.log(WARNING, "No " + consentType + " consent yet, creating object");
            // The new consent has only its type set. Server types and ids stay empty, so uploads
            // fall back to default types.
            consent = new Consent();
            consent.setType(consentType);
            mConsents.put(consentType, consent);
        }

        // Storage is written only when the state actually changes.
        if (consent.getState() != state) {
            CyrifenLogger.log(SDK_FLOW, "Setting consentState to " + state);
            consent.setState(state);
            storeConsents();
        } else {
            CyrifenLogger.log(NONE, "consentState already is " + state);
        }

        respond(callback, true);
        CyrifenLogger.log(METHOD_END, TAG + ".updateConsent()");
    }

    /**
     * Locally update system permission software state
     *
     * @param activity    Current {@link Activity} used for fetching the consents if none are stored
     * @param consentType {@link ConsentType}
     * @param state       {@link ConsentState} to set
     * @param callback    Response containing a `boolean` value.
     *                    <br>True if no errors occurred</br>
     *                    <br>False if any error occurred</br>
     */
    public static void updatePermission(Activity activity, ConsentType consentType, ConsentState state, @NonNull CyrifenCompletionCallback callback) {
        CyrifenLogger.log(METHOD_START, TAG + ".updatePermission(" + consentType + ", " + state + ")");

        checkInitialized();
        loadConsents();

        if (mConsents == null) {
            CyrifenLogger.log(WARNING, "No consents yet, creating container");
            mConsents = new HashMap<>();
            fail(callback);
            return;
        }

        if (mConsents.isEmpty()) {
            CyrifenLogger.log(WARNING, "No consents in storage, fetching them from server");
            fetchConsentModels(activity, success -> finalizeUpdatePermission(consentType, state, callback));
            return;
        }

        finalizeUpdatePermission(consentType, state, callback);
    }

    private static void finalizeUpdatePermission(ConsentType consentType, ConsentState state, @NonNull CyrifenCompletionCallback callback) {
        if (mConsents == null) {
            CyrifenLogger.log(METHOD_END, TAG + ".updatePermission()");
            fail(callback);
            return;
        }

        Consent consent = mConsents.get(consentType);
        if (consent == null) {
            CyrifenLogger.log(WARNING, "No " + consentType + " consent yet, creating object");
            consent = new Consent();
            consent.setType(consentType);
            mConsents.put(consentType, consent);
        }

        if (consent.getSystemPermissionState() != state) {
            CyrifenLogger.log(SDK_FLOW, "Setting permissionState to " + state);
            consent.setSystemPermissionState(state);
            storeConsents();
        } else {
            CyrifenLogger.log(NONE, "permissionState already is " + state);
        }

        // The background state is set to the same value as the foreground state.
        if (consent.getSystemPermissionBackgroundState() != state) {
            CyrifenLogger.log(SDK_FLOW, "Setting permissionBackgroundState to " + state);
            consent.setSystemPermissionBackgroundState(state);
            storeConsents();
        } else {
            CyrifenLogger.log(NONE, "permissionBackgroundState already is " + state);
        }

        respond(callback, true);
        CyrifenLogger.log(METHOD_END, TAG + ".updatePermission()");
    }

    /**
     * Generates and displays Consent dialog.
     * Starts the next consent if user accepts the promotion.
     *
     * @param flow Running consent flow
     * @param consent Consent to ask for
     */
    private static void showConsentDialog(ConsentFlow flow, @NonNull Consent consent) {
        LayoutInflater inflater = flow.activity.getLayoutInflater();
        ConsentViewHolder holder = new ConsentViewHolder(inflater.inflate(R.layout.dialog_consent, null));

        holder.bindConsent(consent);

        // The dialog is not cancelable and ignores outside touches, so the cancel listener below
        // runs only if cancel() is called on the dialog in code.
        final AlertDialog dialog = new AlertDialog.Builder(flow.activity)
                .setView(holder.itemView)
                .setCancelable(false)
                .setOnCancelListener(canceledDialog -> {
                    // A cancel counts as a refusal in the refuse count, but the flow records
                    // UNKNOWN and moves on to the next type instead of ending.
                    mConsents.get(consent.getType())
                            .increaseRefuseCount();
                    flow.setConsentState(consent.getType(), ConsentState.UNKNOWN);
                    askConsent(flow.getNext());
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);

        holder.setAcceptClickListener(view -> {
            dialog.dismiss();

            mConsents.get(consent.getType()).approve();

            flow.setConsentState(consent.getType(), ConsentState.ACCEPTED);
            storeConsents();
            if (shouldAskPermissions(flow, consent)) {
                showPermissionDialog(flow, consent);
            } else {
                askConsent(flow.getNext());
            }

        }).setRefuseClickListener(view -> {
            dialog.dismiss();

            // Refusing ends the whole flow, so the remaining consent types in this flow are not
            // asked.
            mConsents.get(consent.getType()).refuse();
            mConsents.get(consent.getType()).increaseRefuseCount();

            flow.setConsentState(consent.getType(), ConsentState.REFUSED);

            finishConsentFlow(flow);
        });

        // When the activity is finishing, no dialog is shown and the flow does not advance from
        // this step.
        if (!flow.activity.isFinishing()) {
            dialog.show();
            holder.enableLinkMovement();
        }
    }

    /**
     * Decides whether the permissions should be asked, based on the granted permissions,
     * the local permission refuse count and the server settings value.
     *
     * @param flow Running consent flow
     * @param consent Consent whose permissions are checked
     * @return {@code True} if the permission dialog should be shown, {@code false} otherwise.
     */
    private static boolean shouldAskPermissions(ConsentFlow flow, Consent consent) {

        CyrifenLogger.log(METHOD_START, TAG + ".shouldAskPermissions()");

        // When both permissions are already granted, the permission refuse count is cleared and no
        // dialog is shown.
        boolean hasPermissions = consent.getType().hasPermissions(flow.activity);
        boolean hasBackgroundPermissions = consent.getType().hasBackgroundPermission(flow.activity);
        if (hasPermissions && hasBackgroundPermissions) {
            CyrifenLogger.log(SDK_FLOW, "-- No, app already has permissions");

            consent.updatePermissionRefuseCount(0);

            CyrifenLogger.log(METHOD_END, TAG + ".shouldAskPermissions()");
            return false;
        }

        CyrifenLogger.log(NONE, "isForceConsents() = " + Cyrifen.isForceConsents());
        CyrifenLogger.log(NONE, "System permission refuse count = " + consent.getSystemPermissionRefuseCount());
        CyrifenLogger.log(NONE, "Max system permission refuse count = " + consent.getMaxPermissionRefuseCount());
        CyrifenLogger.log(NONE, "Foreground permissions granted?: " + hasPermissions);
        CyrifenLogger.log(NONE, "Background permissions granted?: " + hasBackgroundPermissions);

        CyrifenLogger.log(METHOD_END, TAG + ".shouldAskPermissions()");

        // Asks when consents are forced, or when the location permission feature is on and the
        // refuse count is below the maximum. Example: with a maximum of 2 and one earlier refusal,
        // 1 < 2 asks again.
        return Cyrifen.isForceConsents() ||
                (ConfigStore.isLocationPermission() &&
                        consent.getSystemPermissionRefuseCount() < consent.getMaxPermissionRefuseCount());
    }

    /**
     * Generates and displays the Permission dialog.
     * Permissions are required for the GPS tracking.
     * On accept, the system permissions are requested.
     *
     * @param flow Running consent flow
     * @param consent Consent whose permissions are asked
     */
    private static void showPermissionDialog(ConsentFlow flow, Consent consent) {
        LayoutInflater inflater = flow.activity.getLayoutInflater();
        ConsentViewHolder holder = new ConsentViewHolder(inflater.inflate(R.layout.dialog_consent, null));

        holder.bindSystemPermission(consent);

        final AlertDialog dialog = new AlertDialog.Builder(flow.activity)
                .setView(holder.itemView)
                .setCancelable(false)
                .create();
        dialog.setCanceledOnTouchOutside(false);

        // This dialog has only an accept action, so it can be left only by requesting the
        // permissions.
        holder.setAcceptClickListener(v -> {
            dialog.dismiss();
            askPermissions(flow, consent);
        });

        if (!flow.activity.isFinishing()) {
            dialog.show();
            holder.enableLinkMovement();
        }
    }

    /**
     * Requests the system permissions of the consent from the user.
     *
     * @param flow Running consent flow
     * @param consent Consent whose permissions are requested
     */
    private static void askPermissions(ConsentFlow flow, @NonNull Consent consent) {

        // Only TRACKING requests system permissions. Other types continue with the next step.
        if (consent.getType() != ConsentType.TRACKING) {
            askConsent(flow.getNext());
            return;
        }

        // The permission request is asynchronous. The flow continues only after the host activity
        // routes its permission result to onRequestPermissionResult.
        ActivityCompat.requestPermissions(
                flow.activity,
                consent.getType().getPermissions(),
                consent.getType().getRequestCode()
        );
    }

    /**
     * Applies the result of the tracking permission request to the tracking consent
     * and continues the consent flow.
     *
     * @param permissionGranted True if the tracking permission was granted.
     * @param backgroundGranted True if the background permission was granted.
     */
    private static void onTrackingPermissionsResult(boolean permissionGranted, boolean backgroundGranted) {

        // Results that arrive with no running flow are ignored.
        if (mConsentFlow == null) return;

        final ConsentType type = ConsentType.TRACKING;
        if (!mConsents.containsKey(type)) {
            askConsent(mConsentFlow.getNext());
            return;
        }

        final Consent trackingConsent = mConsents.get(type);
        if (trackingConsent == null) {
            askConsent(mConsentFlow.getNext());
            return;
        } else {
            if (permissionGranted) {
                trackingConsent.approvePermission();

                if (AndroidVersion.isPreQ()) {
                    // Before Q the background permission follows the tracking permission
                    trackingConsent.approveBackgroundPermission();
                } else {
                    if (backgroundGranted)
                        trackingConsent.approveBackgroundPermission();
                    else trackingConsent.refuseBackgroundPermission();
                }
            } else {
                // A foreground refusal always marks the background permission refused too.
                trackingConsent.refusePermission();
                trackingConsent.refuseBackgroundPermission();
            }

            // The permission refuse count follows the permission the platform version asks for.
            // Before Q it rises on a foreground refusal. From Q on it rises whenever the
            // background permission is refused, even if the foreground one was granted.
            AndroidVersion.runIfBelowQOrElse(
                    // Pre-Q (with single permission)
                    () -> {
                        if (!permissionGranted)
                            trackingConsent.increasePermissionRefuseCount();
                    },
                    // Post-Q (both permissions)
                    () -> {
                        if (!backgroundGranted)
                            trackingConsent.increasePermissionRefuseCount();
                    }
            );
        }

        storeConsents();
        askConsent(mConsentFlow.getNext());
    }

    /**
     * Checks the loaded consents to know whether the SDK can start.
     * Result is one of:
     * - ALL_APPROVED - all Consents are approved -> can start without asking
     * - HAS_NONE - no Consents loaded -> should fetch them from the server with a request
     * - HAS_UNKNOWN - some Consents unknown -> starting SDK should initiate Consent flow
     * - ALL_APPROVED_OR_REFUSED - some Consents refused -> SDK initialization shouldn't happen
     */
    private static ConsentApprovalState getAllConsentsStateForStarting(Context context) {

        CyrifenLogger.log(METHOD_START, TAG + ".getAllConsentsStateForStarting()");

        if (mConsents == null || mConsents.isEmpty()) {

            CyrifenLogger.log(NONE, mConsents == null ? "Consents are null" : "Consents are empty");

            return ConsentApprovalState.HAS_NONE;
        }

        boolean allApproved = true;
        for (Consent consent : mConsents.values()) {

            try {
                CyrifenLogger.log(NONE, "Checking consent: " + consent.getJson().toString());
            } catch (NullPointerException e) {
                CyrifenLogger.log(ERROR, e.getMessage());
            }

            // Check system permission
            CyrifenLogger.log(NONE, "Checking system permission");
            ConsentState componentSystemPermissionState = consent.getSystemPermissionState(context);
            ConsentState systemPermissionBackgroundState = consent.getSystemPermissionBackgroundState(context);

            CyrifenLogger.log(NONE, "systemPermissionState = " + componentSystemPermissionState);
            CyrifenLogger.log(NONE, "systemPermissionBackgroundState = " + systemPermissionBackgroundState);

            /*
            Combine state as such:
                - if either is ACCEPTED -> ACCEPTED
                - else if either is REFUSED -> REFUSED
                - else place to UNKNOWN
             */
            ConsentState combinedState = ConsentState.UNKNOWN;
            // This is the lenient combination, used when deciding whether to start. One accepted
            // permission is enough. Example: foreground ACCEPTED with background REFUSED gives
            // ACCEPTED here, but UNKNOWN (and therefore HAS_UNKNOWN) in
            // getAllConsentsStateForAsking.
            if (componentSystemPermissionState == ConsentState.ACCEPTED || systemPermissionBackgroundState == ConsentState.ACCEPTED) {
                combinedState = ConsentState.ACCEPTED;
            } else if (componentSystemPermissionState == ConsentState.REFUSED || systemPermissionBackgroundState == ConsentState.REFUSED) {
                combinedState = ConsentState.REFUSED;
            }

            CyrifenLogger.log(NONE, "combinedState = " + combinedState);

            // The first UNKNOWN found returns at once, and the remaining consents are not
            // examined. A refused permission below its maximum is treated as askable
            // (HAS_UNKNOWN). Only at or above the maximum does it count as a final refusal.
            // Example: with a maximum of 1, refuse count 0 gives HAS_UNKNOWN, and count 1 sets
            // allApproved to false.
            switch (combinedState) {
                case ACCEPTED:
                    CyrifenLogger.log(NONE, "System permission is ACCEPTED");
                    // Reset permissionRefuseCount when the needed permissions are approved
                    AndroidVersion.runIfBelowQOrElse(
                            // Pre-Q
                            () -> consent.updatePermissionRefuseCount(0),
                            // Post-Q
                            () -> {
                                // From Q on, the permission refuse count is cleared only when the
                                // background permission is accepted. A grant of the foreground
                                // permission alone keeps the count.
                                if (systemPermissionBackgroundState == ConsentState.ACCEPTED)
                                    consent.updatePermissionRefuseCount(0);
                            }
                    );
                    break;
                case UNKNOWN:
                    CyrifenLogger.log(NONE, "System permission is UNKNOWN");
                    return ConsentApprovalState.HAS_UNKNOWN;
                case REFUSED:
                    CyrifenLogger.log(NONE, "System permission is REFUSED");
                    // If there is a permission that was refused more times than it is allowed, then all has refused
                    CyrifenLogger.log(NONE, "isForceConsents() = " + Cyrifen.isForceConsents());
                    CyrifenLogger.log(NONE, "System permission refuse count = " + consent.getSystemPermissionRefuseCount());
                    CyrifenLogger.log(NONE, "Max system permission refuse count = " + consent.getMaxPermissionRefuseCount());
                    if (!Cyrifen.isForceConsents() &&
                            (consent.getSystemPermissionRefuseCount() >= consent.getMaxPermissionRefuseCount())) {
                        CyrifenLogger.log(NONE, "Setting allApproved to false");
                        allApproved = false;
                    } else {
                        CyrifenLogger.log(NONE, "Returning HAS_UNKNOWN");
                        return ConsentApprovalState.HAS_UNKNOWN;
                    }
                    break;
            }

            CyrifenLogger.log(NONE, "Checking consent");
            // The refuse-count resets in this method change only the in-memory consents. They
            // reach storage only if something calls storeConsents afterwards, for example
            // succeed().
            switch (consent.getState()) {
                case ACCEPTED:
                    CyrifenLogger.log(NONE, "Consent is ACCEPTED");
                    consent.updateRefuseCount(0);
                    break;
                case UNKNOWN:
                    CyrifenLogger.log(NONE, "Consent is UNKNOWN");
                    return ConsentApprovalState.HAS_UNKNOWN;
                case REFUSED:
                    CyrifenLogger.log(NONE, "Consent is REFUSED");
                    // If there is a consent that was refused more times than it is allowed, then all has refused
                    if (!Cyrifen.isForceConsents() &&
                            consent.getRefuseCount() >= consent.getMaxConsentRefuseCount()) {
                        CyrifenLogger.log(NONE, "Setting allApproved to false");
                        allApproved = false;
                    } else {
                        CyrifenLogger.log(NONE, "Returning HAS_UNKNOWN");
                        return ConsentApprovalState.HAS_UNKNOWN;
                    }
                    break;
            }
        }

        CyrifenLogger.log(NONE, "Returning " + (allApproved ? "ALL_APPROVED" : "ALL_APPROVED_OR_REFUSED"));

        return allApproved ? ConsentApprovalState.ALL_APPROVED : ConsentApprovalState.ALL_APPROVED_OR_REFUSED;
    }

    /**
     * Checks the loaded consents to know whether consents should be asked.
     * Result is one of:
     * - ALL_APPROVED - all Consents are approved -> can start without asking
     * - HAS_NONE - no Consents loaded -> should fetch them from the server with a request
     * - HAS_UNKNOWN - some Consents unknown -> starting SDK should initiate Consent flow
     * - ALL_APPROVED_OR_REFUSED - some Consents refused -> SDK initialization shouldn't happen
     */
    private static ConsentApprovalState getAllConsentsStateForAsking(Context context) {

        CyrifenLogger.log(METHOD_START, TAG + ".getAllConsentsStateForAsking()");

        if (mConsents == null || mConsents.isEmpty()) {

            CyrifenLogger.log(NONE, mConsents == null ? "Consents are null" : "Consents are empty");

            return ConsentApprovalState.HAS_NONE;
        }

        boolean allApproved = true;
        for (Consent consent : mConsents.values()) {

            try {
                CyrifenLogger.log(NONE, "Checking consent: " + consent.getJson().toString());
            } catch (NullPointerException e) {
                CyrifenLogger.log(ERROR, e.getMessage());
            }

            // Check system permission
            CyrifenLogger.log(NONE, "Checking system permission");
            ConsentState componentSystemPermissionState = consent.getSystemPermissionState(context);
            ConsentState systemPermissionBackgroundState = consent.getSystemPermissionBackgroundState(context);

            CyrifenLogger.log(NONE, "systemPermissionState = " + componentSystemPermissionState);
            CyrifenLogger.log(NONE, "systemPermissionBackgroundState = " + systemPermissionBackgroundState);

            /*
            Combine state as such:
                - both are ACCEPTED -> ACCEPTED
                - both are REFUSED -> REFUSED
                - else place to UNKNOWN
             */
            ConsentState combinedState;
            // This is the strict combination, used when deciding whether to ask. Both permissions
            // must agree. Any mixed pair, such as ACCEPTED with REFUSED, becomes UNKNOWN and makes
            // the result HAS_UNKNOWN, so the flow asks again.
            if (componentSystemPermissionState == ConsentState.ACCEPTED && systemPermissionBackgroundState == ConsentState.ACCEPTED) {
                combinedState = ConsentState.ACCEPTED;
            } else if (componentSystemPermissionState == ConsentState.REFUSED && systemPermissionBackgroundState == ConsentState.REFUSED) {
                combinedState = ConsentState.REFUSED;
            } else {
                combinedState = ConsentState.UNKNOWN;
            }

            CyrifenLogger.log(NONE, "combinedState = " + combinedState);

            switch (combinedState) {
                case ACCEPTED:
                    CyrifenLogger.log(NONE, "System permission is ACCEPTED");
                    // Set permissionRefuseCount to 0 if both permissions are approved
                    consent.updatePermissionRefuseCount(0);
                    break;
                case UNKNOWN:
                    CyrifenLogger.log(NONE, "System permission is UNKNOWN");
                    return ConsentApprovalState.HAS_UNKNOWN;
                case REFUSED:
                    CyrifenLogger.log(NONE, "System permission is REFUSED");
                    // If there is a permission that was refused more times than it is allowed, then all has refused
                    CyrifenLogger.log(NONE, "isForceConsents() = " + Cyrifen.isForceConsents());
                    CyrifenLogger.log(NONE, "System permission refuse count = " + consent.getSystemPermissionRefuseCount());
                    CyrifenLogger.log(NONE, "Max system permission refuse count = " + consent.getMaxPermissionRefuseCount());
                    if (!Cyrifen.isForceConsents() &&
                            (consent.getSystemPermissionRefuseCount() >= consent.getMaxPermissionRefuseCount())) {
                        CyrifenLogger.log(NONE, "Setting allApproved to false");
                        allApproved = false;
                    } else {
                        CyrifenLogger.log(NONE, "Returning HAS_UNKNOWN");
                        return ConsentApprovalState.HAS_UNKNOWN;
                    }
                    break;
            }

            CyrifenLogger.log(NONE, "Checking consent");
            switch (consent.getState()) {
                case ACCEPTED:
                    CyrifenLogger.log(NONE, "Consent is ACCEPTED");
                    consent.updateRefuseCount(0);
                    break;
                case UNKNOWN:
                    CyrifenLogger.log(NONE, "Consent is UNKNOWN");
                    return ConsentApprovalState.HAS_UNKNOWN;
                case REFUSED:
                    CyrifenLogger.log(NONE, "Consent is REFUSED");
                    // If there is a consent that was refused more times than it is allowed, then all has refused
                    if (!Cyrifen.isForceConsents() &&
                            consent.getRefuseCount() >= consent.getMaxConsentRefuseCount()) {
                        CyrifenLogger.log(NONE, "Setting allApproved to false");
                        allApproved = false;
                    } else {
                        CyrifenLogger.log(NONE, "Returning HAS_UNKNOWN");
                        return ConsentApprovalState.HAS_UNKNOWN;
                    }
                    break;
            }
        }

        CyrifenLogger.log(NONE, "Returning " + (allApproved ? "ALL_APPROVED" : "ALL_APPROVED_OR_REFUSED"));

        return allApproved ? ConsentApprovalState.ALL_APPROVED : ConsentApprovalState.ALL_APPROVED_OR_REFUSED;
    }

    /**
     * Call the {@link CyrifenCompletionCallback#onCompleted(boolean)} in this class
     * as this makes it shorter and cleaner.
     *
     * @param callback  Response containing a `boolean` value.
     *                  <br>True if no errors occurred</br>
     *                  <br>False if any error occurred</br>
     * @param completed Value passed to the callback
     */
    private static void respond(CyrifenCompletionCallback callback, boolean completed) {
        if (callback != null) callback.onCompleted(completed);
    }

    /**
     * Call the {@link CyrifenCompletionCallback#onCompleted(boolean)} in this class
     * as this makes it shorter and cleaner.
     *
     * @param callback Response containing a `boolean` value.
     *                 <br>True if no errors occurred</br>
     *                 <br>False if any error occurred</br>
     */
    private static void succeed(@NonNull CyrifenCompletionCallback callback) {
        // Only success stores consents and schedules verification, so in-memory changes made
        // during a failing check are not persisted here.
        storeConsents();
        ConsentVerifier.scheduleVerification();
        respond(callback, true);
    }

    /**
     * Call the {@link CyrifenCompletionCallback#onCompleted(boolean)} in this class
     * as this makes it shorter and cleaner.
     *
     * @param callback Response containing a `boolean` value.
     *                 <br>True if no errors occurred</br>
     *                 <br>False if any error occurred</br>
     */
    private static void fail(@NonNull CyrifenCompletionCallback callback) {
        respond(callback, false);
    }

    /**
     * Clear the GDPR consent and the location permission, depending on the configuration,
     * and call the {@link CyrifenCompletionCallback#onCompleted(boolean)} with false.
     *
     * @param callback Response containing a `boolean` value.
     *                 <br>True if no errors occurred</br>
     *                 <br>False if any error occurred</br>
     */
    private static void clearAndFail(@NonNull CyrifenCompletionCallback callback) {

        // Each clear reloads from storage first, which replaces any unsaved in-memory changes.
        if (ConfigStore.isGdprConsent()) {
            clearGdprConsent();
        }

        if (ConfigStore.isLocationPermission()) {
            clearLocationPermission();
        }

        respond(callback, false);
    }

    private static HashMap<ConsentType, Consent> toMap(List<Consent> consents) {

        final HashMap<ConsentType, Consent> map = new HashMap<>();
        for (final Consent consent : consents) {
            map.put(consent.getType(), consent);
        }

        return map;
    }

    /**
     * Counts every non-empty server type on every consent, so each consent adds between 0 and 3.
     * Example: a consent with a server type and a permission type but no background permission
     * type adds 2. This sizes both latches in uploadConsents.
     */
    private static int getUploadCount() {

        if (mConsents == null || mConsents.isEmpty()) return 0;

        int result = 0;
        for (Consent consent : mConsents.values()) {
            final String consentServerType = consent.getServerType();
            if (consentServerType != null && !consentServerType.isEmpty()) result++;

            final String consentPermissionServerType = consent.getServerPermissionType();
            if (consentPermissionServerType != null && !consentPermissionServerType.isEmpty())
                result++;

            final String consentBackgroundPermissionServerType = consent.getServerBackgroundPermissionType();
            if (consentBackgroundPermissionServerType != null && !consentBackgroundPermissionServerType.isEmpty())
                result++;
        }

        return result;
    }

    //</editor-fold desc="Consent flow">


    //<editor-fold desc="Refuse counts">


    //=== Maximum number of times the user may refuse the consent/permission ===========================================

    private static int getMaxConsentRefuseCount() {
        CyrifenLogger.log(METHOD_START, TAG + ".getMaxConsentRefuseCount()");
        SdkConfig settings = SettingsManager.getSettings();
        // Until server settings arrive, the maximum is 1, so a single refusal reaches the limit.
        if (settings == null) {
            CyrifenLogger.log(SDK_FLOW, "Settings not yet fetched from server, using Configuration default (1)");
            CyrifenLogger.log(METHOD_END, TAG + ".getMaxConsentRefuseCount()");
            return 1;
        }
        CyrifenLogger.log(SDK_FLOW, "Setting from server available (" + settings.getMaxConsentRefuseCount() + ")");
        CyrifenLogger.log(METHOD_END, TAG + ".getMaxConsentRefuseCount()");
        return settings.getMaxConsentRefuseCount();
    }

    private static int getMaxPermissionRefuseCount() {
        CyrifenLogger.log(METHOD_START, TAG + ".getMaxPermissionRefuseCount()");
        SdkConfig settings = SettingsManager.getSettings();
        // Same fallback of 1 as the consent maximum, applied to system permission refusals.
        if (settings == null) {
            CyrifenLogger.log(SDK_FLOW, "Settings not yet fetched from server, using Configuration default (1)");
            CyrifenLogger.log(METHOD_END, TAG + ".getMaxPermissionRefuseCount()");
            return 1;
        }
        CyrifenLogger.log(SDK_FLOW, "Setting from server available (" + settings.getMaxPermissionRefuseCount() + ")");
        CyrifenLogger.log(METHOD_END, TAG + ".getMaxPermissionRefuseCount()");
        return settings.getMaxPermissionRefuseCount();
    }


    //</editor-fold desc="Refuse counts">
}
