/*
 * Background job that sends the accumulated TTS log through AutoLogManager once the network is
 * connected. reserveWork builds a one-time request, lets the caller add options such as an initial
 * delay, and enqueues it as unique work under a single name. cancelAll removes that unique work.
 */
package kr.co.sysavan.ssweblog

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kr.co.sysavan.sscore.SSShared

class AutoLogTTSWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        AutoLogManager.sendTTSLog()
        // Success is returned in every case, so WorkManager never retries this job.
        return Result.success()
    }

    companion object {
        private const val WORKER_TAG = "ssweblog.sendtts"
        fun reserveWork(builderBlock: (OneTimeWorkRequest.Builder) -> Unit) {
            val sendConstraint = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val builder = OneTimeWorkRequestBuilder<AutoLogTTSWorker>()
                .setConstraints(sendConstraint)
                .addTag(WORKER_TAG)
            // Runs after the constraint and tag are set, so the caller's settings, such as the
            // initial delay, are applied before build.
            builderBlock(builder)

            val workRequest = builder.build()

            // APPEND_OR_REPLACE chains the new request after any pending one with the same name,
            // or starts a new chain if the earlier one failed or was cancelled.
            WorkManager.getInstance(SSShared.appctx).enqueueUniqueWork(
                WORKER_TAG,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                workRequest
            )

            SSWebLog.logger.debug("reserved TTS Work")
        }

        fun cancelAll() {
            WorkManager.getInstance(SSShared.appctx).cancelUniqueWork(WORKER_TAG)
        }
    }
}
