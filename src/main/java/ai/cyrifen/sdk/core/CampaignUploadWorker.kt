/*
 * Runs as a WorkManager job that initialises logging and the interaction uploader from the
 * application context, then hands campaign interaction upload to InteractionUploader and logs the
 * outcome it reports.
 */
package ai.cyrifen.sdk.core

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class CampaignUploadWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {
    override fun doWork(): Result {
        CyrifenLogger.init(applicationContext)
        CyrifenLogger.log("WORKMANAGER", "$TAG.doWork()")
        InteractionUploader.init(applicationContext)

        CyrifenLogger.log("SDK_FLOW", "Starting async campaign interactions upload")
        InteractionUploader.uploadOrSchedule(true, ::logResult)
        // Success is returned whatever flag logResult later receives, so WorkManager will not
        // retry this job after a failed upload.
        return Result.success()
    }

    companion object {
        private val TAG = CampaignUploadWorker::class.java.simpleName

        private fun logResult(isSuccess: Boolean) {
            CyrifenLogger.log(
                "SDK_FLOW",
                "Async campaign interactions ${if (isSuccess) "succeeded" else "failed"}",
            )
            CyrifenLogger.log("WORKMANAGER", "$TAG - Work done")
        }
    }
}
