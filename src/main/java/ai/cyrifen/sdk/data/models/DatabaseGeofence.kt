/*
 * Stores geofences as Realm objects and checks positions against them by distance.
 * storeCyrifenGeofences converts the incoming geofences that are not yet stored and saves them. It
 * also schedules a GeofenceDwellWorker for each one whose type is not valid for EXIT.
 * findDwellingGeofences loads detached copies of all stored geofences and keeps the ones whose
 * area the given position lies outside. Each database helper opens its own Realm instance from
 * RealmManager and closes it before returning.
 */
package ai.cyrifen.sdk.data.models

import ai.cyrifen.sdk.core.CyrifenGeofence
import ai.cyrifen.sdk.core.CyrifenLogger
import ai.cyrifen.sdk.core.GeoDistance
import ai.cyrifen.sdk.managers.RealmManager
import ai.cyrifen.sdk.workers.GeofenceDwellWorker
import android.content.Context
import android.location.Location
import sdk.enums.TriggerType
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import app.storage.saveToRealm

open class DatabaseGeofence() : RealmObject() {

    @PrimaryKey
    var id: String = ""
    var longitude: Double = 0.0
    var latitude: Double = 0.0
    var radius: Int = 0
    /**
     * Defaults to the creation time, but fromCyrifenGeofence overwrites it with the time of the
     * location passed in.
     */
    var timestamp: Long = System.currentTimeMillis()

    /**
     * A point counts as inside when its haversine distance from the centre is at most radius, so a
     * point exactly radius away is inside.
     */
    fun isInsideGeofence(longitude: Double, latitude: Double) : Boolean {
        return radius >= GeoDistance.haversineDistance(this.longitude, this.latitude, longitude, latitude)
    }

    object GeofenceLogTag {
        const val TAG = "DatabaseGeofence"
    }

    companion object GeofenceStore {
        private fun fromCyrifenGeofence(geofence: CyrifenGeofence, location: Location): DatabaseGeofence {
            val databaseGeofence = DatabaseGeofence()
            databaseGeofence.id = geofence.id
            databaseGeofence.longitude = geofence.longitude.toDouble()
            databaseGeofence.latitude = geofence.latitude.toDouble()
            databaseGeofence.radius = geofence.radius
            databaseGeofence.timestamp = location.time
            return databaseGeofence
        }

        private fun loadAll(): List<DatabaseGeofence> {
            val cyrifenRealm = RealmManager.getCyrifenInstance()!!

            // copyFromRealm detaches the results, so the list stays usable after the instance is
            // closed inside also.
            return cyrifenRealm.copyFromRealm(cyrifenRealm.where(DatabaseGeofence::class.java).findAll()).also {
                cyrifenRealm.close()
            }
        }

        fun storeCyrifenGeofences(geofences: List<CyrifenGeofence>, location: Location, context: Context) {
            CyrifenLogger.log("SDK_FLOW - METHOD_START", "DatabaseGeofence.storeCyrifenGeofences()")

            // existsInDatabase runs twice for each geofence here, once for the log and once for
            // the filter, and each call opens and closes a Realm instance.
            geofences.filter { geofence ->
                CyrifenLogger.log("GEOFENCE", "Checking if geofence '${geofence.id}' exists in database: ${existsInDatabase(geofence.id)}")
                !existsInDatabase(geofence.id)
            }.map { geofence ->
                geofence to fromCyrifenGeofence(geofence, location)
            }.forEach { (cyrifenGeofence, geofence) ->
                CyrifenLogger.log("GEOFENCE", "Saving geofence ${geofence.id} in database")
                geofence.saveToRealm()

                // Only geofences whose type is valid for EXIT skip the worker, and every other
                // type gets a dwell check scheduled.
                if (TriggerType.EXIT.isValidForType(cyrifenGeofence.type)) {
                    CyrifenLogger.log("SDK_FLOW", "${geofence.id} is an EXIT-geofence, not launching GeofenceDwellWorker")
                } else {
                    CyrifenLogger.log("SDK_FLOW", "${geofence.id} is a DWELL-geofence, launching GeofenceDwellWorker")

                    // dwellTime is treated as minutes, so a dwellTime of 5 schedules the worker
                    // 300 seconds out.
                    GeofenceDwellWorker.scheduleDwell(
                        context = context,
                        geofenceId = geofence.id,
                        delaySeconds = cyrifenGeofence.dwellTime * 60L
                    )
                }
            }

            CyrifenLogger.log("SDK_FLOW - METHOD_END", "DatabaseGeofence.storeCyrifenGeofences()")
        }

        // Returns the stored geofences that the given position is not inside
        fun findDwellingGeofences(longitude: Double, latitude: Double): List<DatabaseGeofence> {
            val storedGeofences = loadAll()
            val geofencesStr = storedGeofences.joinToString { it.id }

            // The count and the ids cover every stored geofence, because they are logged before
            // the position filter is applied.
            CyrifenLogger.log("GEOFENCE", "Currently dwelling in ${storedGeofences.size} geofences: $geofencesStr")

            return storedGeofences.filter { !it.isInsideGeofence(longitude, latitude) }
        }

        fun existsInDatabase(geofenceId: String): Boolean {
            // The query counts rows whose id equals geofenceId, and since id is the primary key,
            // the count is 0 or 1. The instance is closed only after the count has been taken.
            return RealmManager.getCyrifenInstance()!!.run {
                (where(DatabaseGeofence::class.java)
                    .equalTo("id", geofenceId)
                    .count() > 0L)
                    .also {
                        close()
                    }
            }
        }
    }
}
