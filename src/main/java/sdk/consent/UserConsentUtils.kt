package sdk.consent

import ai.cyrifen.sdk.data.models.UserConsent
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import sdk.enums.ConsentType

/**
 * Returns the first consent of that type, or null when none matches.
 */
fun List<UserConsent>.findUserConsent(type: ConsentType): UserConsent? =
        this.find { it.type == type }

/**
 * Builds the upload payload, wrapping the upload data of each consent in a "data" array
 *
 * @return the payload, or null when [uploadKey] is null or the payload could not be built
 */
fun List<UserConsent>.buildUploadPayload(uploadKey: String?): JSONObject? {
    if(uploadKey != null) {
        try {
            val arrayData = JSONArray()
            // Entries keep the list order. An empty list still produces a payload with an empty
            // "data" array.
            this.map { it.getUploadData(uploadKey) }.forEach { arrayData.put(it) }

            val payload = JSONObject()
            payload.put("data", arrayData)

            return payload
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    return null
}
