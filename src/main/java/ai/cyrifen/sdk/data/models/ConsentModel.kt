/*
 * Holds the settings of one consent screen as a Realm object, and fromJson builds one from a JSON
 * object. The consent type is stored as its enum name in a private string. Each read of type
 * converts that string back through ConsentType.TypeParser.
 */
package ai.cyrifen.sdk.data.models

import sdk.enums.ConsentType
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import org.json.JSONObject
import sdk.consent.optStringOr

open class ConsentModel() : RealmObject() {

    @PrimaryKey
    var id: Long = Long.MIN_VALUE
    // Holds the enum name of the consent type
    private var typeString: String = "UNKNOWN"
    var isSystemPermission: Boolean = false
    var maxRefuseCount: Int = 1
    var title: String = ""
    var message: String = ""
    var accept: String = ""
    var refute: String = ""
    var next: String = ""
    var brandColour: String = ""

    /**
     * The getter parses typeString on every access, so a model that has not yet been given a type
     * reports what the parser returns for "UNKNOWN".
     */
    var type: ConsentType
        get() = typeString.let(ConsentType.TypeParser::parse)
        set(value) {
            typeString = value.name
        }

    /**
     * Returns 1 whatever isSystemPermission is, and fromJson uses it as the fallback when
     * "screen_repeat" is absent.
     */
    private fun getDefaultRefuseCount(isSystemPermission: Boolean): Int =
        1

    override fun toString(): String {
        return "{id: $id, type: $type, maxRefuseCount: $maxRefuseCount, isSystemPermission: $isSystemPermission, " +
                "accept = $accept, refute = $refute, next = $next}"
    }

    object ConsentLogTag {
        const val TAG = "ConsentModel"
    }

    companion object {
        /**
         * When a key is missing, each field keeps the value that a fresh ConsentModel already
         * holds, so a JSON object without "id" yields an id of Long.MIN_VALUE.
         */
        fun fromJson(json: JSONObject): ConsentModel {
            val model = ConsentModel()
            model.id = json.optLong("id", model.id)
            // The fallback for "type" is the current type's JSON form, and that value goes through
            // fromJsonValue rather than parse.
            model.type = ConsentType.TypeParser.fromJsonValue(json.optString("type", model.type.jsonValue()))
            model.isSystemPermission = json.optBoolean("is_system_permission", model.isSystemPermission)
            model.title = json.optString("title", model.title)
            model.message = json.optString("message", model.message)
            model.accept = json.optString("accept", model.accept)
            model.refute = json.optString("refute", model.refute)
            model.next = json.optString("next", model.next)
            model.brandColour = json.optStringOr("brand_color", model.brandColour)
            model.maxRefuseCount = json.optInt("screen_repeat", model.getDefaultRefuseCount(model.isSystemPermission))
            return model
        }
    }
}
