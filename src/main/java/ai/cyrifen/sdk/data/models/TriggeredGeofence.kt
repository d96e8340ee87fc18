/*
 * Records geofence trigger events in Realm and keeps their number bounded. saveTriggered builds a
 * record from a CyrifenGeofence, stores it, then counts all records; above 1500 it deletes the
 * oldest by timestamp in an asynchronous transaction. getAll copies every record out of Realm, so
 * the list stays usable after the instance closes. It can then delete those same ids in a
 * synchronous transaction.
 */
package ai.cyrifen.sdk.data.models

import ai.cyrifen.sdk.core.CyrifenGeofence
import ai.cyrifen.sdk.core.CyrifenLogger
import ai.cyrifen.sdk.managers.RealmManager
import android.annotation.SuppressLint
import sdk.enums.TriggerType
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import app.storage.saveToRealm
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

open class TriggeredGeofence : RealmObject() {

	/**
	 * As the Realm primary key, no two stored rows can share a geofence id.
	 */
	@PrimaryKey
	var id = ""

	var triggerType = ""

	/**
	 * Kept as a formatted string, so sorting by it follows time only because the pattern is
	 * fixed-width.
	 */
	var timestamp = ""

	var data = "{}"

	companion object {

		private const val MAX_BUFFERED_GEOFENCES = 1500L

		@SuppressLint("ConstantLocale")
		private val timestampFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()).apply {
			timeZone = TimeZone.getTimeZone("UTC")
		}

		// Removes the oldest entries so that only MAX_BUFFERED_GEOFENCES remain
		private fun deleteOldest(realm: Realm, size: Long, transactionRealm: Realm) {
			// With size 1503 this is 3, so the three records with the smallest timestamps are
			// removed.
			val toRemove = size - MAX_BUFFERED_GEOFENCES
			// deleteAllFromRealm returns false when no object was deleted, which leads to the
			// warning branch.
			if (transactionRealm.where(TriggeredGeofence::class.java)
							.sort(TriggeredGeofence::timestamp.name)
							.limit(toRemove)
							.findAll()
							.deleteAllFromRealm()
			) {
				CyrifenLogger.log("DATABASE", "Deleted $toRemove triggered geofences from the database")
			} else {
				CyrifenLogger.log("WARNING", "Failed to deleted $toRemove triggered geofences from the database")
			}
		}

		private fun deleteByIds(realm: Realm, triggeredGeofences: List<TriggeredGeofence>, transactionRealm: Realm) {
			realm.where(TriggeredGeofence::class.java)
					.`in`(TriggeredGeofence::id.name, triggeredGeofences.map { it.id }.toTypedArray())
					.findAll()
					.deleteAllFromRealm()
		}

		@Suppress("SameParameterValue")
		fun createFromGeofence(geofence: CyrifenGeofence, trigger: TriggerType, timestamp: Long): TriggeredGeofence {
			// The object is unmanaged until saveToRealm stores it.
			return TriggeredGeofence().apply {
				id = geofence.id
				triggerType = trigger.name
				this.timestamp = timestampFormatter.format(Date(timestamp))
				data = geofence.data ?: "{}"
			}
		}

		fun saveTriggered(geofence: CyrifenGeofence, trigger: TriggerType, timestamp: Long) {
			createFromGeofence(geofence, trigger, timestamp).let {
				CyrifenLogger.log("GEOFENCE", "Saving triggered geofence in database")
				CyrifenLogger.log("DATABASE", "$it")
				it.saveToRealm()
			}
			// The count includes the record that was just saved.
			val count = TriggeredGeofence().let {
				val realm = RealmManager.getCyrifenInstance()
				val size = realm.where(TriggeredGeofence::class.java).count()
				realm.close()
				size
			}
			CyrifenLogger.log("DATABASE", "There are now $count triggered geofences in the database (Max allowed: $MAX_BUFFERED_GEOFENCES)")
			// A count exactly equal to the maximum keeps every record.
			if (count <= MAX_BUFFERED_GEOFENCES) return
			CyrifenLogger.log("DATABASE", "$count > $MAX_BUFFERED_GEOFENCES, removing oldest ${count - MAX_BUFFERED_GEOFENCES} geofences from the database")
			val realm = RealmManager.getCyrifenInstance()
			realm.executeTransactionAsync {
				deleteOldest(realm, count, it)
			}
			realm.close()
		}

		fun getAll(deleteAfterRead: Boolean): List<TriggeredGeofence> {
			val realm = RealmManager.getCyrifenInstance()
			// copyFromRealm detaches the objects, so they stay readable after close on the next
			// line.
			val result = realm.copyFromRealm(realm.where(TriggeredGeofence::class.java).findAll())
			realm.close()
			if (deleteAfterRead) {
				val deletionRealm = RealmManager.getCyrifenInstance()
				// Only the ids that were just read are deleted.
				deletionRealm.executeTransaction {
					deleteByIds(deletionRealm, result, it)
				}
				deletionRealm.close()
			}
			return result
		}
	}

	/**
	 * The string is built by plain interpolation and used for the log line in saveTriggered.
	 */
	override fun toString() = "{\"id\":\"$id\"," +
			"\"triggerType\":\"$triggerType\"," +
			"\"timestamp\":\"$timestamp\"," +
			"\"data\":\"$data\"}"
}
