/*
 * Gives each consent kind one string, used both as the server key and as the JSON value, plus the
 * runtime location permissions that request it. Stored names and server strings go back to a type
 * through TypeParser, which matches either form and falls back to UNKNOWN instead of throwing.
 */
package sdk.enums

import android.Manifest
import android.os.Build

/**
 * The consent types of the consent flow, the stored consents and the server's consent models and
 * user consents. The name is what gets stored; the key is the server's type.
 */
enum class ConsentType(private val key: String) {
    UNKNOWN("unknown"),
    GDPR("gdpr"),
    IN_APP_LOCATION("inapp_permission"),
    BACKGROUND_LOCATION("always_permission"),
    PRECISE_PERMISSION("precise_permission");

    /** The server's type of a user consent. */
    fun key() = key

    /** The server's type of a consent model. */
    fun jsonValue() = key

    /**
     * The Android permissions that ask for this consent. From API 30 the background permission is
     * asked on its own, after the foreground one; before that, together with it.
     */
    fun permissions(): Array<String> = when (this) {
        // UNKNOWN and GDPR fall to the else branch and get an empty array, so they carry no
        // permissions.
        IN_APP_LOCATION -> arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        BACKGROUND_LOCATION -> if (Build.VERSION.SDK_INT >= 30) arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        PRECISE_PERMISSION -> arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        else -> arrayOf()
    }

    /**
     * parse matches the name or the key exactly and case-sensitively: "GDPR" and "gdpr" both give
     * GDPR, "inapp_permission" gives IN_APP_LOCATION and "Gdpr" gives UNKNOWN; fromJsonValue
     * checks the key only, so "GDPR" there gives UNKNOWN.
     */
    object TypeParser {
        /** The type stored under this name or server key; UNKNOWN for anything else. */
        fun parse(value: String): ConsentType =
            values().firstOrNull { it.name == value || it.key == value } ?: UNKNOWN

        /** The type of a consent model's server type; UNKNOWN for anything else. */
        fun fromJsonValue(value: String): ConsentType =
            values().firstOrNull { it.jsonValue() == value } ?: UNKNOWN
    }
}
