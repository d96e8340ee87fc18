/*
 * Holds the stored state of one consent type, with the type name as the Realm primary key. The
 * enum is kept as its name string and mapped back by name lookup. create fills in the defaults and
 * a fixed version. fromJson parses incoming JSON and falls back to the field defaults.
 * getUploadData builds the upload JSON together with an ad id.
 */
package ai.cyrifen.sdk.data.models

import sdk.enums.ConsentType
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import org.json.JSONException
import org.json.JSONObject
import app.storage.toInt

open class UserConsent : RealmObject() {

	@PrimaryKey
	private var typeString = "UNKNOWN"

	var type: ConsentType
		get() = ConsentType.values().first { it.name == typeString }
		set(value) {
			typeString = value.name
		}

	var accepted: Boolean = false

	var refuseCount: Int = 0

	var version: Long = 0

	object Constants {
		const val TAG = "UserConsent"
	}

	companion object {

		fun create(consentType: ConsentType, accepted: Boolean = false): UserConsent {
			val consent = UserConsent()
			consent.type = consentType
			consent.accepted = accepted
			consent.version = 201807L
			return consent
		}

		fun fromJson(json: JSONObject): UserConsent {
			val consent = UserConsent()
			// The fallback key comes from the type that the initial typeString resolves to.
			val typeName = json.optString("type", consent.type.key())
			consent.type = ConsentType.TypeParser.parse(typeName)
			// Only a state of exactly 1 counts as accepted; a missing key gives 0 and so false.
			consent.accepted = json.optInt("state") == 1
			consent.refuseCount = json.optInt("refuse_count", consent.refuseCount)
			consent.version = json.optLong("version", consent.version)
			return consent
		}
	}

	fun getUploadData(adId: String): JSONObject? {
		try {
			val json = JSONObject()
			json.put("ad_id", adId)
			json.put("state", accepted.toInt())
			json.put("refuse_count", refuseCount)
			// Sent as a string; fromJson's optLong still reads a numeric string back.
			json.put("version", version.toString())
			json.put("type", type.key())
			return json
		} catch (e: JSONException) {
			e.printStackTrace()
		}
		// Reached only after a JSONException, so callers must handle null.
		return null
	}

	override fun toString(): String {
		return "{" +
				"type: $type, " +
				"accepted: $accepted, " +
				"refuseCount: $refuseCount, " +
				"version: $version" +
				"}"
	}
}
