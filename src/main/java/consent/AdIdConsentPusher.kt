package consent

import ai.cyrifen.sdk.core.CyrifenLogger
import ai.cyrifen.sdk.data.models.ConsentManagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import io.realm.RealmList
import ai.cyrifen.sdk.data.models.UserConsent
import app.storage.saveToRealm
import sdk.enums.ConsentType

suspend fun ConsentFlowManager.checkIfAdIdIsAvailableBeforePushingTheConsentAlert(
    accepted: Boolean,
    consentType: ConsentType,
    onUpload: (() -> Unit)?
) {
  /* Steps:
   1. Check if the advertising ID is available and usable, and store it in the consentState
   2. Download the user's consents
   3. Accept or refuse the consent of the given type
   4. Record the decision
   5. Upload the changes
   */
  try {
    CyrifenLogger.log("SDK_FLOW", "-- Checking Ad ID")

    // 1. Get the device's advertising ID info
    val adId = adIdInfo
    // Without a usable ID, nothing in consentState changes and nothing is downloaded or uploaded.
    // In that case onUpload is never called.
    if (adId == null || adId.isLimitAdTrackingEnabled) {
      CyrifenLogger.log("WARNING", "Could not push consents because: " + when {
            adId == null -> "adId == null"
            adId.isLimitAdTrackingEnabled -> "adId limit ad tracking is enabled"
            else -> "unknown reason"
          })
      return // Exit from the method
    }

    // Update consentState
    consentState.adId = adId.id
    // This is always true here, because limited tracking already returned above.
    consentState.adIdTrackingAllowed = !adId.isLimitAdTrackingEnabled

    CyrifenLogger.log("SDK_FLOW", "-- Ad ID is available and usable")

    // Launched in a new scope, so this function returns before the download finishes. Failures
    // inside this coroutine never reach the catch below.
    CoroutineScope(Dispatchers.IO).launch { // Download on the IO dispatcher
      CyrifenLogger.log("SDK_FLOW", "-- Downloading user consents")

      // 2. Download the user's consents

      val userConsents = downloadUserConsents()
      CyrifenLogger.log("SDK_FLOW", "-- User consents downloaded")

      CyrifenLogger.log(CyrifenLogger.NONE, "-- userConsents = $userConsents")
      CoroutineScope(Dispatchers.Main).launch { // Continue on the main dispatcher
        CyrifenLogger.log("SDK_FLOW", "-- Saving user consents")

        // A null download keeps the previous consents, and the decision below is still applied on
        // top of them.
        if (userConsents != null) {
          consentState.userConsents = RealmList<UserConsent>().apply { addAll(userConsents.filterNotNull()) }
        }

        // 3. Accept or refuse the given consent type
        if (accepted) {
          CyrifenLogger.log("SDK_FLOW", "-- Accepting")
          consentState.accept(consentType)
        } else {
          CyrifenLogger.log("SDK_FLOW", "-- Refusing")
          consentState.refuse(consentType)
        }
        consentState.saveToRealm()

        // 4. Record the decision
        ConsentManagerState.updateAppConsent(consentType, accepted)

        CyrifenLogger.log("SDK_FLOW", "-- userConsents 2 = ${consentState.userConsents.toList()}")

        CyrifenLogger.log("SDK_FLOW", "-- Uploading user consents")

        // 5. Upload the user consents on the IO dispatcher
        withContext(Dispatchers.IO) {
          // Upload the updated consents
          val succeeded = uploadUserConsents()
          CoroutineScope(Dispatchers.Main).launch { // Report back on the main dispatcher
            CyrifenLogger.log("SDK_FLOW", "Upload consents succeeded? $succeeded")

            // Called whether or not the upload succeeded.
            onUpload?.invoke()
          }
        }
      }
    }
  } catch (e: Exception) {
    CyrifenLogger.log("ERROR", "Could not push consents: ${e.message}")
  }
}
