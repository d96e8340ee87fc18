/*
 * Realm save helper plus a text format for consent maps; parseConsentMap reads and
 * serializeConsentMap writes the same "TYPE:bool" pairs joined by commas.
 */
package app.storage

import ai.cyrifen.sdk.managers.RealmManager
import io.realm.RealmObject
import sdk.enums.ConsentType
import java.util.EnumMap

/**
 * Opens an instance, upserts this object inside a transaction, then closes that instance.
 */
fun RealmObject.saveToRealm() {
    RealmManager.getCyrifenInstance().run {
        executeTransaction {
            copyToRealmOrUpdate(this@saveToRealm)
        }
        close()
    }
}

/**
 * Blank segments are skipped. An unknown type name makes valueOf throw, and any value other than
 * "true", ignoring case, parses as false.
 */
fun String.parseConsentMap(): Map<ConsentType, Boolean> {
    return this.split(",")
            .filterNot { it.isBlank() }
            .map {
                val pair = it.split(":")
                Pair(ConsentType.valueOf(pair[0]), java.lang.Boolean.parseBoolean(pair[1]))
            }
            .toMap(EnumMap<ConsentType, Boolean>(ConsentType::class.java))
}

fun Map<ConsentType, Boolean>.serializeConsentMap(): String {
    return this.entries.joinToString(",") { "${it.key}:${it.value}" }
}

fun Boolean.toInt() = if (this) 1 else 0
