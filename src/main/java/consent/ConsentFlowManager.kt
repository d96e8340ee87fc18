/*
 * Runs a consent and location-permission flow and reports its outcome through a callback. init
 * stores the context, a named storage and a Volley queue. startTracking then chains these steps:
 * remote settings, the Ad ID lookup, an optional user upload, downloads of consent models and user
 * consents, the GDPR dialog, a version-specific location rationale and system prompt, and an
 * upload of the consents before finish reports. Blocking and network work runs on background
 * dispatchers, while dialogs and step transitions return to the main thread. All steps share the
 * singleton consentState, which is reloaded from and saved to Realm around changes.
 */
package consent

import ai.cyrifen.sdk.R
import ai.cyrifen.sdk.callbacks.CyrifenCompletionCallback
import ai.cyrifen.sdk.callbacks.CyrifenProcessCallback
import ai.cyrifen.sdk.core.CyrifenLogger
import ai.cyrifen.sdk.core.CyrifenUserManager
import ai.cyrifen.sdk.core.ApiRequestUtils
import ai.cyrifen.sdk.core.InformationCollector
import ai.cyrifen.sdk.core.LocationInfoBuilder
import ai.cyrifen.sdk.core.LocationTracker
import ai.cyrifen.sdk.core.MultiProcessStorage
import ai.cyrifen.sdk.core.SdkConfig
import ai.cyrifen.sdk.core.SettingsManager
import ai.cyrifen.sdk.data.exceptions.UninitialisedException
import ai.cyrifen.sdk.data.models.ConsentManagerState
import ai.cyrifen.sdk.data.models.ConsentModel
import ai.cyrifen.sdk.data.models.UserConsent

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.view.View

import androidx.core.app.ActivityCompat

import app.api.ApiRoutes
import app.api.HttpMethod
import app.storage.saveToRealm

import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.ads.identifier.AdvertisingIdClient

import io.realm.RealmList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import sdk.consent.buildUploadPayload
import sdk.consent.findConsentModel
import sdk.consent.findUserConsent
import sdk.enums.ConsentType
import sdk.enums.SdkFlowState

import viewholder.ConsentViewHolder

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * As a Kotlin object it holds one flow state, one activity and one pair of callbacks per process.
 * Starting a second flow while one is pending replaces the activity and callbacks that the pending
 * asynchronous steps will use.
 */
object ConsentFlowManager {


    /**
     * The simple class name is both the prefix in log lines and the tag that tagRequest attaches
     * to every Volley request.
     */
    internal val tag: String = ConsentFlowManager::class.java.simpleName

    /**
     * Loaded when the object is first touched, then replaced wholesale by loadState. Only this
     * object can reassign it, while each step mutates its fields in place and saveState persists
     * them.
     */
    var consentState: ConsentManagerState = ConsentManagerState.load()
        private set

    /**
     * Set once by init, and its initialisation is what isInitialised reports, so a later init with
     * a different context keeps the first one. Request sending, permission checks and the Ad ID
     * lookup all read it.
     */
    lateinit var context: Context

    /**
     * Assigned by startTracking and checkAdIdAndContinue, and used to inflate the dialogs, check
     * isFinishing and request permissions. Reading it before either call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var activity: Activity

    /**
     * Opened in init. It holds the cached user JSON and is passed to ApiRequestUtils.getHeaders by
     * the three request classes.
     */
    private lateinit var storage: MultiProcessStorage
    /**
     * Nullable so that addToQueue can create it on demand when init's queue is missing.
     */
    private var requestQueue: RequestQueue? = null

    /**
     * Receives the final boolean from finish when no completeCallback is set; startTracking
     * assigns it.
     */
    private var processCallback: CyrifenProcessCallback? = null
    /**
     * Set only by checkAdIdAndContinue and cleared by startTracking. When present, finish runs it
     * and skips processCallback entirely.
     */
    private var completeCallback: Runnable? = null

    private val isInitialised: Boolean
        get() { return ::context.isInitialized }



    /**
     * Idempotent: every call after the first returns at once, so isConsentGranted can call it
     * freely once the SDK is set up. The logger is initialised before the first log call.
     */
    fun init(context: Context) {
        if (isInitialised) return
        this.context = context

        CyrifenLogger.init(context)
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.init()")

        CyrifenLogger.log(CyrifenLogger.NONE, "Android version = ${androidSdkVersion()}")

        // Storage and queue are created only here, after context is set, since both need it.
        storage = MultiProcessStorage.openNamed(context, "cyrifen_multi_process_storage")
        requestQueue = Volley.newRequestQueue(context)

        CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.init()")
    }


    /**
     * Sets whether the consents are asked regardless of the ask-consents timing.
     */
    fun forceAskConsents(force: Boolean) {
        CyrifenLogger.log("SDK_FLOW", "Step 0 - Preparation")
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.forceAskConsents($force)")

        // State is reloaded before the flag is set, so the save writes the flag on top of the
        // latest persisted copy rather than over a stale in-memory one. Unlike startTracking, this
        // does not check isInitialised.
        loadState()
        consentState.forceAskConsents = force
        saveState()

        CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.forceAskConsents($force)")
        return
    }


    /**
     * Entry point of the full flow. It throws if init has not run, reloads state, records the
     * activity and callback, marks startRequested and STARTED, persists, then hands off to the
     * asynchronous settings fetch. It returns before any later step has run, and the result
     * arrives later through callback.
     */
    @Throws(UninitialisedException::class)
    fun startTracking(activity: Activity, callback: CyrifenProcessCallback?) {
        CyrifenLogger.log("SDK_FLOW", "Step 0 - Preparation")
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.startTracking()")
        if (!isInitialised) throw UninitialisedException("context")

        loadState()
        this.activity = activity
        consentState.configuration = ConfigStore.loadConfiguration()
        // Cleared so that finish reports through processCallback rather than through a runnable
        // left by an earlier checkAdIdAndContinue.
        completeCallback = null
        processCallback = callback
        // startRequested is one of the conditions canStartTracking checks when finish gets no
        // explicit result.
        consentState.startRequested = true
        consentState.isAt(SdkFlowState.STARTED)
        saveState()

        fetchSettings(activity)

        CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.startTracking()")
        return
    }


    /**
     * Only clears and persists startRequested, so canStartTracking answers false afterwards. It
     * does not stop the location tracker or a flow already in progress.
     */
    fun stopTracking() {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.stopTracking()")
        if (!isInitialised) throw UninitialisedException("context")

        loadState()
        consentState.startRequested = false
        saveState()

        CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.stopTracking()")
        return
    }


    /**
     * Calls init first so it can be used before the flow has run. It reads the in-memory
     * consentState without reloading it. It needs a known Ad ID, tracking allowed, an accepted
     * GDPR consent and background location. Below Android 10 the last condition is always true
     * because hasBackgroundPermission short-circuits there.
     */
    fun isConsentGranted(context: Context): Boolean {
        init(context)

        return consentState.adId != null
                && consentState.adIdTrackingAllowed
                && consentState.isAccepted(ConsentType.GDPR)
                && hasBackgroundPermission
    }


    /**
     * Runs the flow on the stored state from the Ad ID step, without fetching settings. finish()
     * then runs onComplete instead of the process callback.
     */
    fun checkAdIdAndContinue(activity: Activity, onComplete: Runnable) {
        // Loads the persisted state and the current configuration, then enters the chain at the Ad
        // ID step without a settings fetch. startRequested and processCallback are left as they
        // were, but completeCallback takes precedence in finish. Nothing here checks
        // isInitialised, while the Ad ID lookup reads context.
        loadState()
        this.activity = activity
        consentState.configuration = ConfigStore.loadConfiguration()
        completeCallback = onComplete
        checkAdId()
    }


    /**
     * A settings failure never stops the flow: a failed fetch goes straight on to checkAdId. Only
     * a successful fetch whose settings report the SDK as disabled stops the location tracker and
     * finishes with false. A successful fetch that yields null settings counts as enabled.
     */
    private fun fetchSettings(context: Context) {
        CyrifenLogger.log("SDK_FLOW", "Step 0 - Fetch settings")
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.checkSettings()")

        SettingsManager.init(context)
        SettingsManager.fetchSettings(CyrifenCompletionCallback { success: Boolean ->
            if (!success) {
                CyrifenLogger.log("WARNING", "Failed to fetch settings, continuing without")
                checkAdId()
                CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.checkSettings()")

                return@CyrifenCompletionCallback
            }


            val remoteSettings = SettingsManager.getSettings()
            if (remoteSettings != null && !remoteSettings.isSdkEnabled()) {
                CyrifenLogger.log("WARNING", "SDK is disabled in settings, finishing CyrifenManager")
                // The tracker is stopped before finish, so the false result reaches the callback
                // with tracking already halted.
                stopSdk(context)
                finish(false)
                CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.checkSettings()")

                return@CyrifenCompletionCallback
            }


            CyrifenLogger.log("SDK_FLOW", "SDK is enabled in settings, continuing")

            CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.checkSettings()")

            checkAdId()
        })
    }


    /**
     * The tracker singleton is initialised with the context before stop, so stopping works even
     * when nothing else set it up in this process.
     */
    private fun stopSdk(context: Context) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.stopSdk()")

        val tracker = LocationTracker.getInstance()
        tracker.init(context)
        tracker.stop(context)

        CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.stopSdk()")

        return
    }


    /**
     * Marks the step and returns at once. The remaining steps run from fetchAdId, first on Default
     * and then on Main.
     */
    fun checkAdId() {
        CyrifenLogger.log("SDK_FLOW", "Step 1 - Check Ad ID")
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.checkAdId()")
        consentState.isAt(SdkFlowState.CHECKING_AD_ID)

        // AdvertisingIdClient.getAdvertisingIdInfo blocks and may not be called on the main
        // thread, so the lookup runs on Default. fetchAdId then goes on on Main.
        CoroutineScope(Dispatchers.Default).launch { fetchAdId() }

        return
    }

    /**
     * Compares the fresh Ad ID info with the stored one, logs why it differs, stores the new
     * values and saves. It then uploads the user when tracking is allowed and moves on to the
     * consent models. Any exception, from the blocking lookup or from the main-thread block, ends
     * the flow with finish(false) on the main thread.
     */
    private suspend fun fetchAdId() {
        try {
            // blocking SDK call to get adId
            val adIdInfo = ConsentFlowManager.adIdInfo
            withContext(Dispatchers.Main) {

                // if ad ID info is null, the ad ID has changed or "tracking allowed" changed -> clear server consents
                if ((adIdInfo == null) || ConsentFlowManager.consentState.adId != adIdInfo.id || ConsentFlowManager.consentState.adIdTrackingAllowed != !adIdInfo.isLimitAdTrackingEnabled) {
                    // Only the first matching cause is named. Example: stored adId "a" with
                    // tracking allowed, and new info with id "b" and limit-ad-tracking on, gives
                    // the adId message, although tracking allowed also went from true to false.
                    var message = "Clearing server consents because: "
                    if (adIdInfo == null)
                        message += "adId == null"
                    else if (ConsentFlowManager.consentState.adId != adIdInfo.id)
                        message += "adId changed from ${ConsentFlowManager.consentState.adId} to ${adIdInfo.id}"
                    else
                        message += "tracking allowed changed from ${ConsentFlowManager.consentState.adIdTrackingAllowed} to ${!adIdInfo.isLimitAdTrackingEnabled}"
                    CyrifenLogger.log("WARNING", message)

                    ConsentFlowManager.clearServerConsents()
                }

                // With null info the previous adId and tracking flag stay, so the tracking check
                // below and fetchConsentModels use the last known values.
                if (adIdInfo != null) {
                    // update current known adId information
                    ConsentFlowManager.consentState.adId = adIdInfo.id
                    ConsentFlowManager.consentState.adIdTrackingAllowed = !adIdInfo.isLimitAdTrackingEnabled
                }

                ConsentFlowManager.apply {
                    // Saved before the upload and the model fetch, so the new Ad ID is persisted
                    // even if a later step fails.
                    saveState()

                    // upload user info only when tracking is allowed
                    if (consentState.adIdTrackingAllowed)
                        uploadUser()

                    fetchConsentModels()
                    CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.checkAdId()")
                }
            }

        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                CyrifenLogger.log("ERROR", "Could not load ad ID: ${e.message}")
                ConsentFlowManager.finish(false)
            }
        }

    }

    /**
     * Each read performs a fresh blocking lookup with context; the result is not cached here.
     */
    internal val adIdInfo: AdvertisingIdClient.Info?
        get() {
            return AdvertisingIdClient.getAdvertisingIdInfo(context)
        }

    /**
     * Only logs. The stored consents are left untouched, and the new Ad ID replaces the old one
     * when fetchAdId stores it.
     */
    private fun clearServerConsents() {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.clearSeverConsents()")

        CyrifenLogger.log(CyrifenLogger.NONE, "This is a no-op, because:[br]- If the Ad ID changed, the new Ad ID will be uploaded and used[br]- If only limit tracking was enabled, we shouldn't communicate about the Ad ID any more and Geotrak will be stopped at the beginning of Step 2 - Fetch consent models")

        CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.clearSeverConsents()")

        return
    }


    /**
     * Uploads the current user only when its JSON differs from the cached copy, then caches that
     * JSON. The cache is written right after upload() is called, so the next run compares against
     * this JSON however the upload ends.
     */
    private fun uploadUser() {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.uploadUser()")

        CyrifenUserManager.init(context)

        if (hasUserChanged()) {
            CyrifenLogger.log("SDK_FLOW", "User has changed, uploading...")

            CyrifenUserManager.upload()
            storage.putString(
                "cached_user",
                CyrifenUserManager.getUser().toJson().toString()
            ).commit()
        } else {
            CyrifenLogger.log("SDK_FLOW", "User has not changed, no need to upload")
        }

        CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.uploadUser()")

        return
    }

    /**
     * Compares serialised JSON strings. When nothing is cached, the empty default comes back,
     * which a JSONObject string never equals, so the first run counts as a change.
     */
    private fun hasUserChanged(): Boolean {
        val storedUser = storage.getString("cached_user", "")
        val user = CyrifenUserManager.getUser().toJson().toString()

        CyrifenLogger.log(CyrifenLogger.NONE, "storedUser = $storedUser")
        CyrifenLogger.log(CyrifenLogger.NONE, "user = $user")

        return storedUser != user
    }


    /**
     * Ends the flow with false when tracking is not allowed. Otherwise it downloads on IO and
     * replaces the stored models only on a non-null result. It always continues to
     * fetchUserConsents on Main, so a failed download keeps the previously saved models.
     */
    private fun fetchConsentModels() {
        CyrifenLogger.log("SDK_FLOW", "Step 2 - Fetch consent models")
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.fetchConsentModels()")
        consentState.isAt(SdkFlowState.FETCHING_CONSENT_MODELS)

        // Check if tracking was allowed
        if (!consentState.adIdTrackingAllowed) {
            CyrifenLogger.log("ERROR", "Ad ID tracking not allowed")
            finish(false)
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            val consentModels = downloadConsentModels()
            if (consentModels != null) {
                // filterNotNull drops entries that ConsentModel.fromJson returned as null. The new
                // list replaces the old one rather than merging with it.
                consentState.consentModels = RealmList<ConsentModel>().apply { addAll(consentModels.filterNotNull()) }
                saveState()
            }
            withContext(Dispatchers.Main) {
                fetchUserConsents()
            }
        }
        // This log runs as soon as the coroutine is launched, before the download finishes.
        CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.fetchConsentModels()")

        return
    }

    /**
     * Bridges Volley's callbacks into a suspend call, and every path resumes the continuation
     * once. No network, a missing data field, a parse failure or a Volley error give null; a
     * parsed data array gives the list. Volley's default queue delivers the listeners on the main
     * thread, and the coroutine then resumes on its own dispatcher.
     */
    private suspend fun downloadConsentModels(): List<ConsentModel?>? {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.downloadConsentModels()")

        return suspendCoroutine { continuation ->
            if (!ApiRequestUtils.isNetworkAvailable(context)) {
                CyrifenLogger.log("NETWORK", "Network not available, cancelling downloadConsentModels()")

                continuation.resume(null)
                return@suspendCoroutine
            }

            // The same map builds the URL here and the signed path inside HashedGetRequest, so the
            // two agree.
            val path = hashMapOf<String, String>("language_key" to CyrifenUserManager.getLanguageCode())
            val jsonObjectRequest = HashedGetRequest(
                path,
                ApiRoutes.consentsForLanguage.getUrl(path),

                Response.Listener { response: JSONObject? ->
                    CyrifenLogger.logNetworkResponse(
                        HttpMethod.GET,
                        "consents/:language_key/android",
                        response,
                        false
                    )

                    // A body like {"data": [{...}, {...}]} gives a two-entry list. A body without
                    // "data" is treated as a failure, not as an empty list.
                    if (response != null && response.has("data")) {
                        try {
                            val dataArray = response.getJSONArray("data")
                            val consentModels = mutableListOf<ConsentModel?>()
                            // Entries are kept even when fromJson returns null, and callers filter
                            // them out. A JSONException on any element discards the whole list.
                            var i = 0
                            while (i < dataArray.length()) {
                                val consentJson = dataArray.getJSONObject(i)
                                val consentModel = ConsentModel.fromJson(consentJson)

                                consentModels.add(consentModel)
                                i++
                            }

                            continuation.resume(consentModels)
                        } catch (e: JSONException) {
                            CyrifenLogger.log("JSON_ERROR", "Failed to parse consent models: ${e.message}")
                            continuation.resume(null)
                        } catch (e: Exception) {
                            CyrifenLogger.log(
                                "ERROR",
                                "Unexpected error parsing consents models: ${e.message}"
                            )
                            continuation.resume(null)
                        }
                    } else {
                        CyrifenLogger.log("ERROR", "No data-field")
                        continuation.resume(null)
                    }
                },

                Response.ErrorListener { error: VolleyError ->
                    CyrifenLogger.logNetworkError(HttpMethod.GET, "consents/:language_key/android", error)

                    continuation.resume(null)
                }
            )

            CyrifenLogger.logNetworkRequest(
                HttpMethod.GET,
                ApiRoutes.consentsForLanguage.getUrl(path)
            )
            // Sent with the shared tag and retry policy and with caching off. The continuation
            // resumes only when a listener fires.
            addToQueue(tagRequest(jsonObjectRequest, tag))
            CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.downloadConsentModels()")

            return@suspendCoroutine
        }
    }

    private suspend fun fetchServerConsents() {
        val serverConsentModels = ConsentFlowManager.downloadConsentModels()
        CyrifenLogger.log(CyrifenLogger.NONE, "serverConsentModels = $serverConsentModels")

        withContext(Dispatchers.Main) {

            if (serverConsentModels == null) {
                CyrifenLogger.log("ERROR", "serverConsentModels are null")
                ConsentFlowManager.finish(false)
            } else {
                ConsentFlowManager.apply {
                    consentState.consentModels = RealmList<ConsentModel>().apply { addAll(serverConsentModels.filterNotNull()) }
                    saveState()
                    fetchUserConsents()
                }
            }
        }
    }


    /**
     * Ends with false when tracking is not allowed. If an earlier upload was left pending for lack
     * of network, it retries that upload and skips the download. Otherwise it downloads on IO,
     * replaces the stored user consents only on a non-null result, and moves on to checkConsents
     * on Main.
     */
    private fun fetchUserConsents() {
        CyrifenLogger.log("SDK_FLOW", "Step 3 - Fetch user consents")
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.fetchUserConsents()")
        consentState.isAt(SdkFlowState.FETCHING_USER_CONSENTS)

        // Check if tracking was allowed
        if (!consentState.adIdTrackingAllowed) {
            CyrifenLogger.log("ERROR", "Ad ID tracking not allowed")
            finish(false)
            return
        }

        if (consentState.shouldUploadUserConsents) {
            CyrifenLogger.log("SDK_FLOW", "Failed to upload user consents previously, trying now instead of fetching them from the server")
            // Passing true makes sendConsentsToServer go on to checkConsents instead of finishing.
            sendConsentsToServer(true)
            CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.fetchUserConsents()")
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            val userConsents = downloadUserConsents()
            if (userConsents != null) {
                // As with the models, a failed download keeps the previously saved user consents.
                consentState.userConsents = RealmList<UserConsent>().apply { addAll(userConsents.filterNotNull()) }
                saveState()
            }
            // Without an ad ID downloadUserConsents has already ended the flow with finish(false).
            if (consentState.adId == null) return@launch
            withContext(Dispatchers.Main) {
                checkConsents()
            }
        }
        CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.fetchUserConsents()")

        return
    }

    /**
     * Same bridge as downloadConsentModels, but the request is keyed by the stored Ad ID. Without
     * an Ad ID it calls finish(false) itself and resumes with null without sending any request.
     */
    internal suspend fun downloadUserConsents(): List<UserConsent?>? {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.downloadUserConsents()")

        return suspendCoroutine { continuation ->
            if (!ApiRequestUtils.isNetworkAvailable(context)) {
                CyrifenLogger.log("NETWORK", "Network not available, cancelling downloadUserConsents()")

                continuation.resume(null)
                return@suspendCoroutine
            }

            val adId = consentState.adId
            if (adId == null) {
                finish(false)
                continuation.resume(null)
                return@suspendCoroutine
            }

            // The map feeds both the URL and the signed path in ParamsGetRequest.
            val path = hashMapOf<String, String>("ad_id" to adId)
            val jsonObjectRequest = ParamsGetRequest(
                path,
                ApiRoutes.consentForAdId.getUrl(path),

                Response.Listener { response: JSONObject? ->
                    CyrifenLogger.logNetworkResponse(
                        HttpMethod.GET,
                        "consent/:ad_id",
                        response,
                        false
                    )

                    // Same parsing rules as for the consent models: a missing data field or any
                    // parse error gives null, and null elements are kept.
                    if (response != null && response.has("data")) {
                        try {
                            val dataArray = response.getJSONArray("data")
                            val userConsents = mutableListOf<UserConsent?>()
                            var i = 0
                            while (i < dataArray.length()) {
                                val consentJson = dataArray.getJSONObject(i)
                                val userConsent = UserConsent.fromJson(consentJson)

                                userConsents.add(userConsent)
                                i++
                            }

                            continuation.resume(userConsents)
                        } catch (e: JSONException) {
                            CyrifenLogger.log("JSON_ERROR", "Failed to parse user consents: ${e.message}")
                            continuation.resume(null)
                        } catch (e: Exception) {
                            CyrifenLogger.log(
                                "ERROR",
                                "Unexpected error parsing user consents: ${e.message}"
                            )
                            continuation.resume(null)
                        }
                    } else {
                        CyrifenLogger.log("ERROR", "No data-field")
                        continuation.resume(null)
                    }
                },

                Response.ErrorListener { error: VolleyError ->
                    CyrifenLogger.logNetworkError(HttpMethod.GET, "consent/:ad_id", error)

                    continuation.resume(null)
                }
            )

            CyrifenLogger.logNetworkRequest(
                HttpMethod.GET,
                ApiRoutes.consentForAdId.getUrl(path)
            )
            addToQueue(tagRequest(jsonObjectRequest, tag))
            CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.downloadUserConsents()")

            return@suspendCoroutine
        }
    }


    /**
     * Reached after both downloads or after a pending-upload retry. shouldAskConsents reloads
     * state, then chooses between the interactive path starting at GDPR and a silent path that
     * only records the current OS permissions.
     */
    private fun checkConsents() {
        CyrifenLogger.log("SDK_FLOW", "Step 4 - Checking consents")
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.checkConsents()")
        consentState.isAt(SdkFlowState.CHECKING_CONSENTS)

        if (shouldAskConsents()) {
            checkGdpr()
        } else {
            autoCheckPermissions()
        }
        CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.checkConsents()")

        return
    }

    /**
     * Records each location consent from the live permission state without showing anything, then
     * saves and goes to the final upload, which finishes the flow. Below Android 10 the foreground
     * grant decides both background and in-app location, since no separate background permission
     * exists there. From Android 10 each consent follows its own check.
     */
    private fun autoCheckPermissions() {
        CyrifenLogger.log("SDK_FLOW", "Step 4a - Auto-check permissions")
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.autoCheckPermissions()")

        if (isBelowAndroid10) {
            CyrifenLogger.log(CyrifenLogger.NONE, "Android < 10")

            if (hasPrecisePermission) {
                consentState.accept(ConsentType.PRECISE_PERMISSION)
            } else {
                // autoRefuse is called where no prompt was answered in this run, and refuse where
                // a dialog or system prompt was declined.
                consentState.autoRefuse(ConsentType.PRECISE_PERMISSION)
            }

            if (hasForegroundPermission) {
                consentState.accept(ConsentType.BACKGROUND_LOCATION, ConsentType.IN_APP_LOCATION)
            } else {
                consentState.autoRefuse(ConsentType.BACKGROUND_LOCATION, ConsentType.IN_APP_LOCATION)
            }
        } else {
            CyrifenLogger.log(CyrifenLogger.NONE, "Android >= 10")

            if (hasPrecisePermission) {
                consentState.accept(ConsentType.PRECISE_PERMISSION)
            } else {
                consentState.autoRefuse(ConsentType.PRECISE_PERMISSION)
            }

            if (hasForegroundPermission) {
                consentState.accept(ConsentType.IN_APP_LOCATION)
            } else {
                consentState.autoRefuse(ConsentType.IN_APP_LOCATION)
            }

            if (hasBackgroundPermission) {
                consentState.accept(ConsentType.BACKGROUND_LOCATION)
            } else {
                consentState.autoRefuse(ConsentType.BACKGROUND_LOCATION)
            }
        }

        saveState()
        sendConsentsToServer()
        CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.autoCheckPermissions()")

        return
    }


    /**
     * An already accepted GDPR consent skips the dialog, sends general info and goes straight to
     * the location steps. Otherwise runGdprConsent decides whether to ask.
     */
    private fun checkGdpr() {
        CyrifenLogger.log("SDK_FLOW", "Step 4b - GDPR consent")
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.checkGdpr()")

        if (consentState.isAccepted(ConsentType.GDPR)) {
            uploadGeneralInfo()
            checkAndroidBelow10LocationPermissions()
        } else {
            runGdprConsent()
        }

        CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.checkGdpr()")

        return
    }

    /**
     * When GDPR may not be asked, it falls back to the silent permission path. A null
     * configuration counts as using the GDPR feature and leads to the dialog. With the feature
     * off, GDPR is accepted when the app already holds that consent or it was accepted before;
     * only when neither holds is it auto-refused and the silent path taken.
     */
    private fun runGdprConsent() {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.runGdprConsent()")

        if (!consentState.mayAsk(ConsentType.GDPR)) {
            autoCheckPermissions()
            return
        }

        val appConfig = consentState.configuration
        if (appConfig != null && !appConfig.usesGdprConsentFeature()) {
            CyrifenLogger.log("SDK_FLOW", "SDK doesn't use GDPR consent feature")

            // Example: with the feature off, hasAppConsent false and isAccepted false give
            // autoRefuse and autoCheckPermissions. hasAppConsent true instead gives accept,
            // general info and the location steps.
            if (!consentState.hasAppConsent(ConsentType.GDPR)
                && !consentState.isAccepted(ConsentType.GDPR)
            ) {
                consentState.autoRefuse(ConsentType.GDPR)
                saveState()

                autoCheckPermissions()
                CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.runGdprConsent()")

                return
            }

            consentState.accept(ConsentType.GDPR)
            saveState()

            uploadGeneralInfo()
            checkAndroidBelow10LocationPermissions()

            return
        }

        CyrifenLogger.log("SDK_FLOW", "SDK uses GDPR consent feature")
        askGdprConsent()

        return
    }

    /**
     * Builds the consent dialog from the stored GDPR model and shows it on the current activity.
     * It cannot be dismissed by touching outside, and the flow continues from its accept and
     * refuse buttons.
     */
    private fun askGdprConsent() {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.askGdprConsent()")

        val view = View.inflate(activity, R.layout.dialog_consent, null)
        val viewHolder = ConsentViewHolder(view)
        val consentModel =
            consentState.consentModels.findConsentModel(ConsentType.GDPR)
        viewHolder.bindConsentModel(consentModel)

        val builder = AlertDialog.Builder(activity)
            .setView(viewHolder.itemView)
            .setCancelable(false)
            .setOnCancelListener { dialog: DialogInterface? -> onGdprCancel(dialog) }
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)

        viewHolder.setAcceptClickListener { v: View? -> onGdprPositive(dialog, v) }
            .setRefuseClickListener { v: View? -> onGdprNegative(dialog, v) }

        // The state is reloaded after ConsentManagerState.prepareForAsking(), so the in-memory
        // copy reflects that call before the user answers.
        ConsentManagerState.prepareForAsking()
        loadState()

        // If the activity is finishing or show() throws, no dialog appears and this method starts
        // no further step.
        try {
            if (!activity.isFinishing) {
                dialog.show()
                viewHolder.enableLinkMovement()
            } else {
                CyrifenLogger.log("WARNING", "Could not show GdprConsentDialog: Activity is finishing")
            }
        } catch (e: Exception) {
            CyrifenLogger.log("ERROR", "Could not show GdprConsentDialog: ${e.message}")
        }

        CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.askGdprConsent()")

        return
    }

    /**
     * Handles a cancel like a refusal: it records the refusal, pushes it and continues on the
     * silent permission path.
     */
    private fun onGdprCancel(dialog: DialogInterface?) {
        CyrifenLogger.log("SDK_FLOW", "GdprConsentDialog.onCancel()")

        val consentType = ConsentType.GDPR
        consentState.refuse(consentType)
        pushConsentsToServer(consentType, false, null)
        autoCheckPermissions()

        return
    }

    /**
     * Dismisses the dialog first, then records and saves the acceptance before pushing it.
     */
    private fun onGdprPositive(dialog: AlertDialog, v: View?) {
        CyrifenLogger.log("SDK_FLOW", "GdprConsentDialog.onPositive()")

        dialog.dismiss()

        val consentType = ConsentType.GDPR
        consentState.accept(consentType)
        saveState()
        // General info is sent only after the consent upload of the acceptance. The permission
        // check below continues without waiting for it.
        pushConsentsToServer(consentType, true) {
            uploadGeneralInfo()
        }
        checkAndroidBelow10LocationPermissions()

        return
    }

    /**
     * Dismisses, records and saves the refusal, then pushes it without a follow-up. It then
     * records the current OS permissions on the silent path, so no location dialog follows a GDPR
     * refusal.
     */
    private fun onGdprNegative(dialog: AlertDialog, v: View?) {
        CyrifenLogger.log("SDK_FLOW", "GdprConsentDialog.onNegative()")

        dialog.dismiss()

        val consentType = ConsentType.GDPR

        consentState.refuse(consentType)
        saveState()

        pushConsentsToServer(consentType, false, null)
        autoCheckPermissions()

        return
    }

    /**
     * AdIdConsentPusher records the decision on the user consents and uploads the full list, not
     * only consentType. onUploaded runs on the main thread after the upload, and only when accepted
     * is true.
     */
    fun pushConsentsToServer(consentType: ConsentType, accepted: Boolean, onUploaded: (() -> Unit)? = null) {
        // Returns before the push has run, because the work goes into a new coroutine on Default.
        // The completion handed to the pusher is wrapped so that it filters on accepted.
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.pushConsentsToServer()")

        CoroutineScope(Dispatchers.Default).launch {
            checkIfAdIdIsAvailableBeforePushingTheConsentAlert(accepted, consentType) {
                if (accepted) {
                    onUploaded?.invoke()
                }
            }
        }

        CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.pushConsentsToServer()")
    }


    /**
     * Routes by API level: below 29 to runAndroidBelow10, otherwise to
     * checkAndroidIs10LocationPermissions, which separates 29 from anything newer.
     */
    private fun checkAndroidBelow10LocationPermissions() {
        CyrifenLogger.log("SDK_FLOW", "Step 4c - Android < 10 location permission")
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.checkAndroidBelow10LocationPermissions()")

        if (isBelowAndroid10) {
            runAndroidBelow10()
        } else {
            checkAndroidIs10LocationPermissions()
        }
        CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.checkAndroidBelow10LocationPermissions()")

        return
    }

    /**
     * Before Android 10 one prompt covers both location consents. A foreground grant accepts both
     * and finishes. A configuration without the location feature, or a background consent that may
     * not be asked, auto-refuses both. Otherwise the rationale opens with code 35001 and the flow
     * waits for the user.
     */
    private fun runAndroidBelow10() {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.runAndroidBelow10()")

        if (hasPrecisePermission) {
            consentState.accept(ConsentType.PRECISE_PERMISSION)
        } else {
            consentState.autoRefuse(ConsentType.PRECISE_PERMISSION)
        }

        if (hasForegroundPermission) {
            consentState.accept(ConsentType.IN_APP_LOCATION, ConsentType.BACKGROUND_LOCATION)
            saveState()
            sendConsentsToServer()
            return
        }

        val appConfig = consentState.configuration
        // Reads as (configuration present and feature off) or may-not-ask, since && binds tighter
        // than ||. Example: a null configuration with mayAsk false still auto-refuses.
        if (appConfig != null && !appConfig.usesLocationPermissionFeature()
            || !consentState.mayAsk(ConsentType.BACKGROUND_LOCATION)
        ) {
            consentState.autoRefuse(ConsentType.IN_APP_LOCATION, ConsentType.BACKGROUND_LOCATION)
            saveState()
            sendConsentsToServer()
            return
        }

        showLocationRationale(
            ConsentType.BACKGROUND_LOCATION,
            35001
        )
        CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.runAndroidBelow10()")

        return
    }

    /**
     * Runs after the system prompt for 35001 or after the rationale was refused. The live
     * permission state decides: a foreground grant accepts both consents, otherwise both are
     * refused. The consents are then uploaded and the flow finishes.
     */
    private fun continueLocationPermissionBelowAndroid10() {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.continueLocationPermissionBelowAndroid10()")

        if (hasPrecisePermission) {
            consentState.accept(ConsentType.PRECISE_PERMISSION)
        } else {
            consentState.autoRefuse(ConsentType.PRECISE_PERMISSION)
        }

        if (hasForegroundPermission) {
            consentState.accept(ConsentType.IN_APP_LOCATION, ConsentType.BACKGROUND_LOCATION)
        } else {
            consentState.refuse(ConsentType.IN_APP_LOCATION, ConsentType.BACKGROUND_LOCATION)
        }

        saveState()
        sendConsentsToServer()
        CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.continueLocationPermissionBelowAndroid10()")

        return
    }


    /**
     * Only API 29 reaches runAndroid10; higher levels go to runAndroidAbove10.
     */
    private fun checkAndroidIs10LocationPermissions() {
        CyrifenLogger.log("SDK_FLOW", "Step 4d - Android == 10 location permission")
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.checkAndroidIs10LocationPermissions()")

        if (isAndroid10) {
            runAndroid10()
        } else {
            runAndroidAbove10()
        }
        CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.checkAndroidIs10LocationPermissions()")

        return
    }

    /**
     * Build.VERSION_CODES.Q, which is API level 29.
     */
    private val android10ApiLevel: Int
        get() {
            return Build.VERSION_CODES.Q
        }

    /**
     * On Android 10 both location consents go through one rationale, code 35002. Granted
     * foreground and background accept both and finish. A configuration without the location
     * feature auto-refuses what is missing: background only when foreground is granted, both
     * otherwise. All remaining cases fall through to the mayAsk check on background location.
     */
    private fun runAndroid10() {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.runAndroid10()")

        if (hasPrecisePermission) {
            consentState.accept(ConsentType.PRECISE_PERMISSION)
        } else {
            consentState.autoRefuse(ConsentType.PRECISE_PERMISSION)
        }

        if (hasForegroundPermission) {
            consentState.accept(ConsentType.IN_APP_LOCATION)
            saveState()

            if (hasBackgroundPermission) {
                consentState.accept(ConsentType.BACKGROUND_LOCATION)
                saveState()
                sendConsentsToServer()
                return
            }

            val appConfig = consentState.configuration
            if (appConfig != null && !appConfig.usesLocationPermissionFeature()) {
                consentState.autoRefuse(ConsentType.BACKGROUND_LOCATION)
                saveState()
                sendConsentsToServer()
                return
            }
        } else {
            val appConfig = consentState.configuration
            if (appConfig != null && !appConfig.usesLocationPermissionFeature()) {
                consentState.autoRefuse(ConsentType.IN_APP_LOCATION, ConsentType.BACKGROUND_LOCATION)
                saveState()
                sendConsentsToServer()
                return
            }
        }

        // Reached when a grant is still missing and the feature is on or no configuration is
        // stored. If background may not be asked, both location consents are written as
        // auto-refused and the flow finishes.
        if (!consentState.mayAsk(ConsentType.BACKGROUND_LOCATION)) {
            consentState.autoRefuse(ConsentType.IN_APP_LOCATION, ConsentType.BACKGROUND_LOCATION)
            saveState()
            sendConsentsToServer()
            return
        }

        showLocationRationale(
            ConsentType.BACKGROUND_LOCATION,
            35002
        )
        CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.runAndroid10()")

        return
    }

    /**
     * Evaluated from the live permissions after the 35002 prompt or a refused rationale. Example:
     * foreground granted but background denied gives in-app accepted and background refused;
     * neither granted gives both refused. Only the fully granted case returns early.
     */
    private fun continueLocationPermissionAndroid10() {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.continueLocationPermissionAndroid10()")

        if (hasPrecisePermission) {
            consentState.accept(ConsentType.PRECISE_PERMISSION)
        } else {
            consentState.autoRefuse(ConsentType.PRECISE_PERMISSION)
        }

        if (hasForegroundPermission) {
            consentState.accept(ConsentType.IN_APP_LOCATION)
            saveState()

            if (hasBackgroundPermission) {
                consentState.accept(ConsentType.BACKGROUND_LOCATION)
                saveState()
                sendConsentsToServer()
                return
            }
        } else {
            consentState.refuse(ConsentType.IN_APP_LOCATION)
        }

        consentState.refuse(ConsentType.BACKGROUND_LOCATION)
        saveState()
        sendConsentsToServer()
        CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.continueLocationPermissionAndroid10()")

        return
    }


    /**
     * Above API 29, foreground and background are asked in two rounds. With foreground already
     * granted, it goes on to prepareAskBackground unless background is granted or the feature is
     * off. Without foreground, it either auto-refuses both or shows the foreground rationale with
     * code 35003, whose answer leads to the background round.
     */
    private fun runAndroidAbove10() {
        CyrifenLogger.log("SDK_FLOW", "Step 4e - Android > 10 location permission")
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.runAndroidAbove10()")

        if (hasPrecisePermission) {
            consentState.accept(ConsentType.PRECISE_PERMISSION)
        } else {
            consentState.autoRefuse(ConsentType.PRECISE_PERMISSION)
        }

        if (hasForegroundPermission) {
            consentState.accept(ConsentType.IN_APP_LOCATION)
            saveState()

            if (hasBackgroundPermission) {
                consentState.accept(ConsentType.BACKGROUND_LOCATION)
                saveState()
                sendConsentsToServer()
                return
            }

            val appConfig = consentState.configuration
            if (appConfig != null && !appConfig.usesLocationPermissionFeature()) {
                consentState.autoRefuse(ConsentType.BACKGROUND_LOCATION)
                saveState()
                sendConsentsToServer()
                return
            }

            prepareAskBackground()
            return
        }

        val appConfig = consentState.configuration

        // Unlike the other version branches, the check here is whether in-app location may be
        // asked.
        if (appConfig != null && !appConfig.usesLocationPermissionFeature()
            || !consentState.mayAsk(ConsentType.IN_APP_LOCATION)
        ) {
            consentState.autoRefuse(ConsentType.IN_APP_LOCATION, ConsentType.BACKGROUND_LOCATION)
            saveState()
            sendConsentsToServer()
            return
        }

        showLocationRationale(
            ConsentType.IN_APP_LOCATION,
            35003
        )
        CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.runAndroidAbove10()")

        return
    }

    /**
     * Reloads the persisted state before recording the answer, which discards any unsaved
     * in-memory changes. A foreground grant moves on to the background round. Otherwise in-app is
     * refused, background is auto-refused because it was never asked, and the flow finishes.
     */
    private fun continueForegroundLocationPermissionAndroidAbove10() {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.continueForegroundLocationPermissionAndroidAbove10()")

        loadState()

        if (hasPrecisePermission) {
            consentState.accept(ConsentType.PRECISE_PERMISSION)
        } else {
            consentState.autoRefuse(ConsentType.PRECISE_PERMISSION)
        }

        if (hasForegroundPermission) {
            consentState.accept(ConsentType.IN_APP_LOCATION)
            saveState()

            prepareAskBackground()
            return
        }

        consentState.refuse(ConsentType.IN_APP_LOCATION)
        consentState.autoRefuse(ConsentType.BACKGROUND_LOCATION)
        saveState()
        sendConsentsToServer()

        CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.continueForegroundLocationPermissionAndroidAbove10()")

        return
    }

    /**
     * Second round above Android 10. If background may not be asked, it is auto-refused and the
     * flow finishes; otherwise the rationale opens with code 35004.
     */
    private fun prepareAskBackground() {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.prepareAskBackground()")

        if (!consentState.mayAsk(ConsentType.BACKGROUND_LOCATION)) {
            consentState.autoRefuse(ConsentType.BACKGROUND_LOCATION)
            saveState()
            sendConsentsToServer()
            return
        }

        showLocationRationale(
            ConsentType.BACKGROUND_LOCATION, 35004
        )
        CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.prepareAskBackground()")

        return
    }

    /**
     * Records the answer of the background round, again from the live permissions: a background
     * grant accepts it, otherwise it is refused. The consents are then uploaded and the flow
     * finishes. In-app location is left as the foreground round set it.
     */
    private fun continueBackgroundLocationPermissionAndroidAbove10() {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.continueBackgroundLocationPermissionAndroidAbove10()")

        if (hasPrecisePermission) {
            consentState.accept(ConsentType.PRECISE_PERMISSION)
        } else {
            consentState.autoRefuse(ConsentType.PRECISE_PERMISSION)
        }

        if (hasBackgroundPermission) {
            consentState.accept(ConsentType.BACKGROUND_LOCATION)
        } else {
            consentState.refuse(ConsentType.BACKGROUND_LOCATION)
        }

        saveState()
        sendConsentsToServer()

        CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.continueBackgroundLocationPermissionAndroidAbove10()")

        return
    }


    /**
     * The upload is launched on IO and not awaited. With shouldContinueAfterUpload, the chain
     * re-enters checkConsents. Otherwise it marks FINISHED and calls finish() with no explicit
     * result, so finish asks canStartTracking. The callback can therefore fire before the upload
     * completes.
     */
    private fun sendConsentsToServer(shouldContinueAfterUpload: Boolean = false) {
        CyrifenLogger.log("SDK_FLOW", "Step 5 - Upload consents")
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.sendConsentsToServer()")
        consentState.isAt(SdkFlowState.UPLOADING_USER_CONSENTS)

        CoroutineScope(Dispatchers.IO).launch {
            uploadUserConsents()
        }

        if (shouldContinueAfterUpload) {
            CyrifenLogger.log("SDK_FLOW", "Uploaded old user consents, continuing with checking consents for changes")
            checkConsents()
            CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.sendConsentsToServer()")
            return
        }

        // finish resets the flow state to NONE right after this.
        consentState.isAt(SdkFlowState.FINISHED)
        finish()
        CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.sendConsentsToServer()")

        return
    }

    /**
     * Returns true only when the response carries a data field. No network, a missing data field
     * or a Volley error give null, never false. Lack of network sets shouldUploadUserConsents and
     * saves it, which makes the next fetchUserConsents retry the upload instead of downloading.
     */
    internal suspend fun uploadUserConsents(): Boolean? {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.uploadUserConsents()")

        return suspendCoroutine { continuation ->
            if (!ApiRequestUtils.isNetworkAvailable(context)) {
                CyrifenLogger.log("NETWORK", "Network not available, cancelling uploadUserConsents()")

                consentState.shouldUploadUserConsents = true
                saveState()

                continuation.resume(null)
                return@suspendCoroutine
            }

            // Only the last consent per type key is sent. Example: [GDPR refused, IN_APP accepted,
            // GDPR accepted] becomes [GDPR accepted, IN_APP accepted], which buildUploadPayload
            // pairs with the stored Ad ID.
            val data = distinctByKeepingLast(consentState.userConsents) { userConsent -> userConsent.type.key() }
                .buildUploadPayload(consentState.adId)
            CyrifenLogger.log("SDK_FLOW", "-- data to upload = ${if (data != null) data.toString() else null}")

            val jsonObjectRequest = JsonPostRequest(
                data,
                ApiRoutes.consent.getUrl(),

                Response.Listener { response: JSONObject? ->
                    CyrifenLogger.logNetworkResponse(
                        HttpMethod.POST,
                        "consent",
                        response,
                        false
                    )

                    if (response != null && response.has("data")) {
                        continuation.resume(true)
                    } else {
                        CyrifenLogger.log("ERROR", "No data-field")
                        continuation.resume(null)
                    }
                },

                Response.ErrorListener { error: VolleyError ->
                    CyrifenLogger.logNetworkError(HttpMethod.POST, "consent", error)

                    continuation.resume(null)
                }
            )

            CyrifenLogger.logNetworkRequest(
                HttpMethod.POST,
                ApiRoutes.consent.getUrl(),
                data,
                false
            )
            addToQueue(tagRequest(jsonObjectRequest, tag))
            CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.uploadUserConsents()")

            return@suspendCoroutine
        }
    }

    private suspend fun uploadConsents() {
        val uploadSucceeded =  ConsentFlowManager.uploadUserConsents()

        CyrifenLogger.log("SDK_FLOW", "Upload consents succeeded? $uploadSucceeded")
    }

    // Keeps one consent per type key, the last one found in the list.
    private fun distinctByKeepingLast(
        list: RealmList<UserConsent>,
        selector: (UserConsent) -> String
    ): List<UserConsent> {
        // The insertion-ordered map keeps each key at the position of its first occurrence while
        // later items overwrite the value, so the output follows first appearances. toList copies
        // the Realm list before iterating.
        val map = LinkedHashMap<String, UserConsent>()
        for (item in list.toList()) {
            map[selector(item)] = item
        }
        return map.values.toList()
    }


    /**
     * Fire-and-forget: dispatchGeneralInfo runs on IO and the caller continues at once. Every
     * caller in this object reaches it only after GDPR is accepted.
     */
    private fun uploadGeneralInfo() {
        CyrifenLogger.log("SDK_FLOW", "Upload general info")
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.uploadGeneralInfo()")

        CoroutineScope(Dispatchers.IO).launch {
            dispatchGeneralInfo()
        }
        CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.uploadGeneralInfo()")

        return
    }

    /**
     * Falls back to SdkConfig.defaults() with its default endpoint added when no settings were
     * fetched, so the getter does not return null.
     */
    internal val settings: SdkConfig?
        get() {
            var remoteSettings = SettingsManager.getSettings()

            if (remoteSettings == null) {
                remoteSettings = SdkConfig.defaults()
                remoteSettings.addDefaultEndpoint()
            }

            return remoteSettings
        }

    /**
     * Builds {"locations": [entry]}, where the single entry comes from LocationInfoBuilder with
     * the current timestamp and device fields. The SDK version, app version and build number are
     * then added to that entry.
     */
    internal fun buildGeneralInfo(): JSONObject {
        val builder = LocationInfoBuilder()
            .setTime(ConsentManagerState.currentTimestamp())

        // Manufacturer, model and an OS string are filled in, and the other fields get empty
        // strings or null. API 23 and newer report Build.VERSION.BASE_OS; older releases get a
        // label such as "Android SDK 22".
        val locationInfo = builder.setInformationFields(
            InformationCollector.fromValues(
                Build.MANUFACTURER,
                Build.MODEL,
                "",
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) Build.VERSION.BASE_OS else "Android SDK " + Build.VERSION.SDK_INT,
                "",
                "",
                "",
                "",
                "",
                "",
                null
            )
        ).build()


        val info = JSONObject()
        val json = locationInfo.json
        // A failure here only prints the stack trace; the entry is still added with whatever
        // fields were set.
        try {
            json.put("sdk_version", "5.1.1")
            json.put("app_version", ConfigStore.getAppVersion())
            json.put("app_build_version", ConfigStore.getAppVersionCode().toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val locationInfoArray = JSONArray()
        locationInfoArray.put(json)

        // If this put fails, the returned object has no locations key, and the error is only
        // logged.
        try {
            info.put("locations", locationInfoArray)
        } catch (e: JSONException) {
            CyrifenLogger.log("JSON_ERROR", "$tag.generateGeneralInfo(): ${e.message}")
        }

        return info
    }


    /**
     * Always resets the flow state to NONE. completeCallback wins when it is set; otherwise
     * processCallback gets result, or canStartTracking() when result is null. Example: failure
     * paths pass false and skip the check, while the normal end passes nothing and reports
     * canStartTracking. With neither callback set, only the state changes.
     */
    private fun finish(result: Boolean? = null) {
        CyrifenLogger.log(CyrifenLogger.NONE, "finish($result)")
        consentState.isAt(SdkFlowState.NONE)

        if (completeCallback != null) {
            completeCallback!!.run()
            return
        }

        if (processCallback != null) {
            val success = result ?: canStartTracking()
            processCallback!!.onProcessed(success)
            return
        }
    }


    /**
     * Writes the whole in-memory state through the Realm extension. Every change that must survive
     * the next loadState has to pass through here first.
     */
    private fun saveState() {
        CyrifenLogger.log("STORAGE", "Saving ConsentManagerState:")
        CyrifenLogger.log("STORAGE - DATA", consentState.toString())

        consentState.saveToRealm()
    }

    /**
     * Replaces the in-memory object with the persisted copy, so any change not yet saved is lost.
     */
    private fun loadState() {
        CyrifenLogger.log("STORAGE", "Loading ConsentManagerState:")
        consentState = ConsentManagerState.load()
        CyrifenLogger.log("STORAGE - DATA", consentState.toString())
    }

    /**
     * Uses the in-memory state without reloading it. It needs init, a requested start, GDPR
     * passing check, and a coarse or fine location grant. Unlike isConsentGranted, it does not
     * require background location or an Ad ID.
     */
    fun canStartTracking(): Boolean {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.canStartTracking()")
        CyrifenLogger.log(CyrifenLogger.NONE, "state = $consentState")
        CyrifenLogger.log(CyrifenLogger.NONE, "isInitialised() = ${isInitialised}")
        CyrifenLogger.log(CyrifenLogger.NONE, "state.startRequested = ${consentState.startRequested}")
        CyrifenLogger.log(CyrifenLogger.NONE, "state.userConsents[ConsentType.GDPR] = ${consentState.userConsents.findUserConsent(ConsentType.GDPR)}")
        CyrifenLogger.log(CyrifenLogger.NONE, "state.check(ConsentType.GDPR) = ${consentState.check(ConsentType.GDPR)}")

        return isInitialised
                && consentState.startRequested
                && consentState.check(ConsentType.GDPR)
                && hasForegroundPermission
    }


    /**
     * Recreates the queue from context when it is missing, so requests still go out if init's
     * queue was never made. This needs context to be set.
     */
    private fun addToQueue(request: JsonObjectRequest) {
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context)
        if (requestQueue != null) requestQueue!!.add(request)
    }

    /**
     * The tag lets these requests be cancelled as a group through Volley's cancelAll(tag). Caching
     * is off, so each call reaches the server.
     */
    private fun tagRequest(
        request: JsonObjectRequest,
        tag: String
    ): JsonObjectRequest {
        request.setTag(tag)
        request.setRetryPolicy(ApiRequestUtils.retryPolicy)
        request.setShouldCache(false)

        return request
    }

    private fun androidSdkVersion(): Int {
        return Build.VERSION.SDK_INT
    }


    /**
     * Reloads state before deciding, so it sees the latest persisted forceAskConsents. The forced
     * flag wins over timing, and the log names which of the two produced the answer.
     */
    private fun shouldAskConsents(): Boolean {
        loadState()
        val result =
            consentState.forceAskConsents || consentState.isValidAskConsentsTiming()
        val reason =
            if (consentState.forceAskConsents) "forceAskConsents is true" else if (consentState.isValidAskConsentsTiming()) "ask consent timing is valid" else "forceAskConsents is false and ask consent timing is invalid"
        CyrifenLogger.log("SDK_FLOW", "shouldAskConsents? " + (if (result) "yes" else "no") + " because " + reason)

        return result
    }



    //region -- Permission checks

    private fun hasPermission(permission: String): Boolean {
        // Checks against the stored context rather than the activity, and only PERMISSION_GRANTED
        // counts.
        return (ActivityCompat.checkSelfPermission(
            context,
            permission
        ) == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * Either coarse or fine location counts as foreground access.
     */
    private val hasForegroundPermission: Boolean
        get() {
            val result = hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    || hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)

            // For logging
            CyrifenLogger.log(CyrifenLogger.NONE, "hasForegroundPermission? $result")

            return result
        }

    /**
     * Only fine location counts as precise.
     */
    private val hasPrecisePermission: Boolean
        get() {
            val result = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)

            // For logging
            CyrifenLogger.log(CyrifenLogger.NONE, "hasPrecisePermission? $result")

            return result
        }

    /**
     * Below API 29, ACCESS_BACKGROUND_LOCATION does not exist and background access comes with the
     * foreground grant. The check therefore short-circuits to true there without calling
     * hasPermission.
     */
    private val hasBackgroundPermission: Boolean
        get() {
            val result =
                isBelowAndroid10 || hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)

            // For logging
            CyrifenLogger.log(CyrifenLogger.NONE, "hasBackgroundPermission? $result")

            return result
        }

    /**
     * True for API 28 and lower.
     */
    private val isBelowAndroid10: Boolean
        get() {
            return androidSdkVersion() < android10ApiLevel
        }

    /**
     * True only on API 29 itself.
     */
    private val isAndroid10: Boolean
        get() {
            return androidSdkVersion() == android10ApiLevel
        }

    //endregion

    //region -- Request permissions

    private fun showLocationRationale(
        type: ConsentType,
        requestCode: Int
    ) {
        // Shows the shared consent layout bound to the model for type. Accepting opens the system
        // prompt for requestCode. Refusing skips the prompt and runs the same continuation a
        // permission result would, which then reads the unchanged live permissions.
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "$tag.showLocationRationale($type)")

        val view = View.inflate(activity, R.layout.dialog_consent, null)
        val viewHolder = ConsentViewHolder(view)
        val model =
            consentState.consentModels.findConsentModel(type)
        viewHolder.bindConsentModel(model)

        var builder = AlertDialog.Builder(activity)
            .setView(viewHolder.itemView)
            .setCancelable(false)
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)

        viewHolder.setAcceptClickListener { v: View? ->
            onRationalePositive(dialog, type, requestCode, v)
        }
        viewHolder.setRefuseClickListener { v: View? ->
            onRationaleNegative(dialog, requestCode, v)
        }

        try {
            if (!activity.isFinishing()) {
                dialog.show()
                viewHolder.enableLinkMovement()
            } else {
                CyrifenLogger.log("WARNING", "Could not show LocationRationaleDialog: Activity is finishing")
            }
        } catch (e: Exception) {
            CyrifenLogger.log("ERROR", "Could not show LocationRationaleDialog: ${e.message}")
        }

        CyrifenLogger.log("SDK_FLOW - METHOD_END", "$tag.showLocationRationale($type)")

        return
    }

    /**
     * The rationale is dismissed first, and the system prompt's answer then comes back through
     * onRequestPermissionResult.
     */
    private fun onRationalePositive(
        dialog: AlertDialog,
        type: ConsentType,
        requestCode: Int,
        v: View?
    ) {
        CyrifenLogger.log("SDK_FLOW", "LocationRationaleDialog.onPositive()")

        dialog.dismiss()
        askLocationPermission(type, requestCode)

        return
    }

    /**
     * Codes other than the four known ones leave the flow where it is.
     */
    private fun onRationaleNegative(
        dialog: AlertDialog,
        requestCode: Int,
        v: View?
    ) {
        CyrifenLogger.log("SDK_FLOW", "LocationRationaleDialog.onNegative()")

        dialog.dismiss()
        when (requestCode) {
            35001 -> continueLocationPermissionBelowAndroid10()
            35002 -> continueLocationPermissionAndroid10()
            35003 -> continueForegroundLocationPermissionAndroidAbove10()
            35004 -> continueBackgroundLocationPermissionAndroidAbove10()
            else -> {}
        }
        return
    }

    /**
     * Records which prompt is pending in the flow state, reloads after prepareForAsking, then asks
     * the system. The answer goes to the host activity's onRequestPermissionsResult, which must
     * forward it to onRequestPermissionResult for the flow to go on.
     */
    private fun askLocationPermission(type: ConsentType, requestCode: Int) {
        CyrifenLogger.log("SDK_FLOW", "askLocationPermission($type, ${type.permissions()}, ${permissionRequestName(requestCode)})")


        // An unknown code leaves the flow state unchanged, but the request below is still made.
        when (requestCode) {
            35001 -> consentState.isAt(
                SdkFlowState.ANDROID_BELOW_10_LOCATION_PERMISSION_REQUESTED
            )
            35002 -> consentState.isAt(
                SdkFlowState.ANDROID_10_LOCATION_PERMISSION_REQUESTED
            )
            35003 -> consentState.isAt(
                SdkFlowState.ANDROID_ABOVE_10_FOREGROUND_LOCATION_PERMISSION_REQUESTED
            )
            35004 -> consentState.isAt(
                SdkFlowState.ANDROID_ABOVE_10_BACKGROUND_LOCATION_PERMISSION_REQUESTED
            )
        }

        ConsentManagerState.prepareForAsking()
        loadState()
        ActivityCompat.requestPermissions(activity, type.permissions(), requestCode)
        return
    }

    /**
     * permissions and grantResults are only logged; each continuation re-reads the live permission
     * state instead. It returns false for codes it does not own, so the host can handle those
     * itself.
     */
    fun onRequestPermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray, context: Context): Boolean {
        CyrifenLogger.log("SDK_FLOW", "onRequestPermissionResult(${permissionRequestName(requestCode)}, $permissions, $grantResults)")

        when (requestCode) {
            35001 -> continueLocationPermissionBelowAndroid10()
            35002 -> continueLocationPermissionAndroid10()
            35003 -> continueForegroundLocationPermissionAndroidAbove10()
            35004 -> continueBackgroundLocationPermissionAndroidAbove10()
            else -> return false
        }

        return true
    }

    /**
     * Maps the four request codes to readable names for logs; any other code is printed as its
     * number.
     */
    private fun permissionRequestName(requestCode: Int): String {
        return when (requestCode) {
            35001 -> "ANDROID_BELOW_10_LOCATION_PERMISSION_REQUESTED"
            35002 -> "ANDROID_10_LOCATION_PERMISSION_REQUESTED"
            35003 -> "ANDROID_ABOVE_10_FOREGROUND_LOCATION_PERMISSION_REQUESTED"
            35004 -> "ANDROID_ABOVE_10_BACKGROUND_LOCATION_PERMISSION_REQUESTED"
            else -> requestCode.toString()
        }
    }

    //endregion


    class JsonPostRequest(
        private val body: JSONObject?,
        url: String,
        listener: Response.Listener<JSONObject>,
        errorListener: Response.ErrorListener
    ) : JsonObjectRequest(Request.Method.POST, url, body, listener, errorListener) {

        /**
         * Signs the POST with the storage, the method, the content type, a base64 MD5 of the
         * serialised body and the consent route path. The hash is taken from the same body object
         * that JsonObjectRequest serialises and sends.
         */
        override fun getHeaders(): Map<String, String> {
            return ApiRequestUtils.getHeaders(ConsentFlowManager.storage, "POST", bodyContentType, ApiRequestUtils.base64Md5Hex(body?.toString()), ApiRoutes.consent.getPath())
        }
    }

    class HashedGetRequest(
        private val params: HashMap<String, String>,
        url: String,
        listener: Response.Listener<JSONObject>,
        errorListener: Response.ErrorListener
    ) : JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener) {

        /**
         * A GET has no body, so the content type is empty and the hash is computed over an empty
         * string. The path comes from the same params that built the URL.
         */
        override fun getHeaders(): MutableMap<String, String> {
            return ApiRequestUtils.getHeaders(ConsentFlowManager.storage, "GET", "", ApiRequestUtils.base64Md5Hex(""), ApiRoutes.consentsForLanguage.getPath(params))
        }
    }

    class ParamsGetRequest(
        private val params: HashMap<String, String>,
        url: String,
        listener: Response.Listener<JSONObject>,
        errorListener: Response.ErrorListener
    ) : JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener) {

        /**
         * Same signing as HashedGetRequest, but with the consent-for-Ad-ID path built from params.
         */
        override fun getHeaders(): MutableMap<String, String> {
            return ApiRequestUtils.getHeaders(ConsentFlowManager.storage, "GET", "", ApiRequestUtils.base64Md5Hex(""), ApiRoutes.consentForAdId.getPath(params))
        }
    }


}
