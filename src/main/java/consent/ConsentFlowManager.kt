package consent

import ai.cyrifen.sdk.core.CyrifenLogger
import ai.cyrifen.sdk.core.ApiRequestUtils
import app.api.ApiRoutes
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ConsentFlowManager {
    private suspend fun fetchAdId() {
        try {
            // blocking SDK call to get adId
            val adIdInfo = ConsentFlowManager.getAdIdInfo()
            // Consent state is read and changed on the main thread only.
            withContext(Dispatchers.Main) {

                // if ad ID info is null, the ad ID has changed or "tracking allowed" changed -> clear server consents
                if ((adIdInfo == null) || ConsentFlowManager.getConsentState().adId != adIdInfo.id || ConsentFlowManager.getConsentState().adIdTrackingAllowed != !adIdInfo.isLimitAdTrackingEnabled) {
                    // The branches follow the order of the condition above, so only the first
                    // matching cause is logged.
                    var message = "Clearing server consents because: "
                    if (adIdInfo == null)
                        message += "adId == null"
                    else if (ConsentFlowManager.getConsentState().adId != adIdInfo.id)
                        message += "adId changed from ${ConsentFlowManager.getConsentState().adId} to ${adIdInfo.id}"
                    else
                        message += "tracking allowed changed from ${ConsentFlowManager.getConsentState().adIdTrackingAllowed} to ${!adIdInfo.isLimitAdTrackingEnabled}"
                    CyrifenLogger.log("WARNING", message)

                    ConsentFlowManager.clearServerConsents()
                }

                // When the ad ID is null, the previously stored ad ID and tracking flag are kept.
                if (adIdInfo != null) {
                    // update current known adId information
                    ConsentFlowManager.getConsentState().adId = adIdInfo.id
                    ConsentFlowManager.getConsentState().adIdTrackingAllowed = !adIdInfo.isLimitAdTrackingEnabled
                }

                ConsentFlowManager.apply {
                    saveState()

                    // upload user info only when tracking is allowed
                    if (getConsentState().adIdTrackingAllowed)
                        uploadUser()

                    fetchConsentModels()
                    CyrifenLogger.log("SDK_FLOW - METHOD_END", "$TAG.checkAdId()")
                }
            }

        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                CyrifenLogger.log("ERROR", "Could not load ad ID: ${e.message}")
                // Any failure while reading the ad ID ends the flow unsuccessfully.
                ConsentFlowManager.finish(false)
            }
        }

    }

    private suspend fun fetchServerConsents() {
        val serverConsentModels = ConsentFlowManager.downloadConsentModels()
        CyrifenLogger.log(CyrifenLogger.NONE, "serverConsentModels = $serverConsentModels")

        withContext(Dispatchers.Main) {

            if (serverConsentModels == null) {
                CyrifenLogger.log("ERROR", "serverConsentModels are null")
                // Without consent models the flow stops here and user consents are never loaded.
                ConsentFlowManager.finish(false)
            } else {
                ConsentFlowManager.apply {
                    getConsentState().consentModels = serverConsentModels
                    saveState()
                    loadUserConsents()
                }
            }
        }
    }

    private suspend fun fetchUserConsents() {
        val userConsents = ConsentFlowManager.downloadUserConsents()
        CyrifenLogger.log(CyrifenLogger.NONE, "userConsents = $userConsents")

        withContext(Dispatchers.Main) {
            // update user consents and save the consent state
            if (userConsents != null) {
                ConsentFlowManager.apply {
                    getConsentState().userConsents = userConsents
                    saveState()
                }
            }

            // Runs even when the download returned null, using the user consents already stored.
            ConsentFlowManager.checkConsents()
        }
    }

    private suspend fun uploadConsents() {
        val uploadSucceeded =  ConsentFlowManager.uploadUserConsents()

        // The result is only logged; a failed upload does not stop or fail the flow.
        CyrifenLogger.log("SDK_FLOW", "Upload consents succeeded? $uploadSucceeded")
    }

    class JsonPostRequest(
        private val body: JSONObject,
        url: String,
        listener: Response.Listener<JSONObject>,
        errorListener: Response.ErrorListener
    ) : JsonObjectRequest(Request.Method.POST, url, body, listener, errorListener) {

        override fun getHeaders(): Map<String, String> {
            // Volley sends body.toString() as the request body, so hashing the same string keeps
            // the signature matching what is sent.
            return ApiRequestUtils.getHeaders(ConsentFlowManager.storage, "POST", bodyContentType, ApiRequestUtils.md5Hex(body.toString()), ApiRoutes.InAppPermissionEndpoint.signature())
        }
    }

    class HashedGetRequest(
        private val params: HashMap<String, String>,
        url: String,
        listener: Response.Listener<JSONObject>,
        errorListener: Response.ErrorListener
    ) : JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener) {

        override fun getHeaders(): MutableMap<String, String> {
            // A GET has no body, so the hash is of the empty string. The params feed only the
            // signature and are not added to url here.
            return ApiRequestUtils.getHeaders(ConsentFlowManager.storage, "GET", "", ApiRequestUtils.md5Hex(""), ApiRoutes.ConsentModelsEndpoint.signature(params))
        }
    }

    class ParamsGetRequest(
        private val params: HashMap<String, String>,
        url: String,
        listener: Response.Listener<JSONObject>,
        errorListener: Response.ErrorListener
    ) : JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener) {

        override fun getHeaders(): MutableMap<String, String> {
            // Same scheme as HashedGetRequest, but signed for the user consents endpoint.
            return ApiRequestUtils.getHeaders(ConsentFlowManager.storage, "GET", "", ApiRequestUtils.md5Hex(""), ApiRoutes.UserConsentsEndpoint.signature(params))
        }
    }

}
