package sdk.consent

import org.json.JSONObject

/**
 * Like [JSONObject.optString], but returns [fallback] when the key is missing or mapped to [JSONObject.NULL]
 */
fun JSONObject.optStringOr(name: String, fallback: String): String {
    // optString alone would turn a JSON null into text instead of using the fallback.
    return if (this.has(name) && !this.isNull(name)) this.optString(name, fallback) else fallback
}
