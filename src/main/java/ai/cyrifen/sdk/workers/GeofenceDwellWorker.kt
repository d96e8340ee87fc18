/*
 * Confirms a geofence dwell after a delay: scheduleDwell enqueues a one-time WorkManager job
 * carrying the geofence ID under the DATA_GEOFENCE_ID key, and doWork reads that ID back when the
 * job runs. doWork first sets up logging and Realm and reads the tracking flag from ConfigStore.
 * It acts only when the ID is present and DatabaseGeofence reports it exists, and then loads the
 * full geofence through SqliteLocationStore. With tracking on, the dwell is saved as a triggered
 * geofence stamped with the run's start time; otherwise a notification is requested and its
 * outcome is logged by notifyResult.
 */
package ai.cyrifen.sdk.workers

import ai.cyrifen.sdk.core.CyrifenDatabaseHelper
import ai.cyrifen.sdk.core.CyrifenGeofence
import ai.cyrifen.sdk.core.CyrifenLogger
import ai.cyrifen.sdk.core.GeofenceMonitor
import ai.cyrifen.sdk.core.SqliteLocationStore
import ai.cyrifen.sdk.data.models.DatabaseGeofence
import ai.cyrifen.sdk.data.models.TriggeredGeofence
import ai.cyrifen.sdk.managers.RealmManager
import android.content.Context
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import consent.ConfigStore
import sdk.enums.TriggerType
import java.util.concurrent.TimeUnit

/**
 * Each run handles one scheduled dwell, and its only input is the data attached when the request
 * was built.
 */
class GeofenceDwellWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    /**
     * The companion is named, so callers can reach scheduleDwell through Scheduler; it also holds
     * the logging callback that checkNotification passes along.
     */
    companion object Scheduler {

        /**
         * Any nonzero delaySeconds is used unchanged, so 120 waits two minutes. Each call enqueues
         * its own unnamed request, so scheduling the same ID twice gives two separate runs.
         */
        fun scheduleDwell(context: Context, geofenceId: String, delaySeconds: Long) {
            CyrifenLogger.log("WORKMANAGER", "Creating WorkRequest for geofence $geofenceId")

            // A delay of 0 falls back to 300 seconds
            val workerDelaySeconds = if (delaySeconds != 0L) delaySeconds else 300L
            val geofenceDwellWork = OneTimeWorkRequest.Builder(GeofenceDwellWorker::class.java)
                .setInitialDelay(workerDelaySeconds, TimeUnit.SECONDS)
                .setInputData(
                    Data.Builder()
                        .putString("DATA_GEOFENCE_ID", geofenceId)
                        .build()
                )
                .build()

            WorkManager.getInstance(context).enqueue(geofenceDwellWork)
        }

        /**
         * Called from the notification callback; it only logs and does not affect the worker's
         * Result.
         */
        private fun notifyResult(geofence: CyrifenGeofence, notificationPosted: Boolean) {
            if (notificationPosted) {
                CyrifenLogger.log(
                    "NOTIFICATION",
                    "Successfully posted notification for geofence with ID ${geofence.id}"
                )
            } else {
                CyrifenLogger.log(
                    "WARNING",
                    "Failed to post notification for geofence with ID ${geofence.id}"
                )
            }
        }
    }

    /**
     * Returns null when the request was built without the DATA_GEOFENCE_ID entry.
     */
    private fun getGeofenceId(): String? {
        return inputData.getString("DATA_GEOFENCE_ID")
    }

    /**
     * Returns null when the SQLite store has no geofence for this ID, and doWork logs that case as
     * not found.
     */
    private fun loadGeofence(geofenceId: String): CyrifenGeofence? {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "GeofenceDwellWorker.getCyrifenGeofence($geofenceId)")
        val dbHelper = CyrifenDatabaseHelper.getInstance(applicationContext)
        val locationStore = SqliteLocationStore(dbHelper)
        val geofence = locationStore.getGeofence(geofenceId)
        CyrifenLogger.log("SDK_FLOW - METHOD_END", "GeofenceDwellWorker.getCyrifenGeofence($geofenceId)")
        return geofence
    }

    private fun checkNotification(geofence: CyrifenGeofence) {
        CyrifenLogger.log("SDK_FLOW - METHOD_START", "GeofenceDwellManager.checkNotification(${geofence.id})")
        // initialize runs on every call before showNotificationForGeofence, so this path does not
        // depend on setup done elsewhere in the process.
        GeofenceMonitor.initialize(applicationContext)
        GeofenceMonitor.showNotificationForGeofence(applicationContext, geofence) { success ->
            notifyResult(geofence, success)
        }
        CyrifenLogger.log("SDK_FLOW - METHOD_END", "GeofenceDwellManager.checkNotification(${geofence.id})")
    }

    override fun doWork(): Result {
        // Captured before any setup, so a stored trigger carries the moment the run began rather
        // than the moment it was saved.
        val currentTime = System.currentTimeMillis()
        CyrifenLogger.init(applicationContext)
        // A fresh process may start here, before anything else has set up Realm.
        RealmManager.init(applicationContext)
        // Read once per run; true stores the dwell, and false posts a notification instead.
        val isTrackingTriggeredGeofences = ConfigStore.loadConfiguration().isTrackingTriggeredGeofences
        val message = if (isTrackingTriggeredGeofences) {
            "TRACK_TRIGGERED_GEOFENCES is enabled, SDK won't post notifications"
        } else {
            "TRACK_TRIGGERED_GEOFENCES is disabled, SDK will post notifications"
        }
        CyrifenLogger.log("SDK_FLOW", message)

        val geofenceId: String? = getGeofenceId()

        CyrifenLogger.log("WORKMANAGER", "GeofenceDwellWorker.doWork($geofenceId)")

        when {
            // Both conditions must hold. A null ID, or an ID that existsInDatabase rejects, falls
            // to the else branch, which only logs.
            geofenceId != null && DatabaseGeofence.existsInDatabase(geofenceId) -> {
                CyrifenLogger.log("GEOFENCE", "Dwelling in $geofenceId")

                // This is a separate lookup through SqliteLocationStore; if it returns null, the
                // run block below logs a warning and nothing is stored or shown.
                loadGeofence(geofenceId)?.also { geofence ->
                    CyrifenLogger.log(CyrifenLogger.NONE, "Geofence found: $geofence")

                    if (isTrackingTriggeredGeofences) {
                        CyrifenLogger.log("SDK_FLOW", "[DWELL] Storing triggered geofence ${geofence.id}")
                        TriggeredGeofence.saveTriggered(geofence, TriggerType.DWELL, currentTime)
                    } else {
                        checkNotification(geofence)
                    }
                } ?: run {
                    CyrifenLogger.log("WARNING", "Geofence with ID $geofenceId not found in database")
                }
            }
            else -> {
                CyrifenLogger.log("GEOFENCE", "No longer dwelling in $geofenceId")
            }
        }
        // Returned on every path, including a missing ID or a failed notification, so WorkManager
        // never retries this work.
        return Result.success()
    }
}
