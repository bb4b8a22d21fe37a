/*
 * Schedules and runs a one-shot WorkManager job that hands control to the content download
 * manager's alarm handling. requestDelayed and cancelRequest share one tag built from the package
 * name, so a new request replaces any pending one and cancelRequest removes it. doWork runs on a
 * background thread once the delay has passed.
 */
package jp.co.welrirel.android.environment.net

import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.db.ErrorHistoryRepository
import app.download2.ContentsDownloadManager
import app.util.DebugLog
import app.util.EventLogger
import java.util.concurrent.TimeUnit

class ContentsDownloadWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {
    companion object {
        /**
         * リクエストの予約
         * @param triggerAtMillis 実行までの遅延時間（ミリ秒）
         */
        @JvmStatic
        fun requestDelayed(context: Context, triggerAtMillis: Long) {
            DebugLog.d("ContentsDownloadWorker", "request Delayed")
            val workManager: WorkManager = WorkManager.getInstance(context)
            val tag = context.packageName + ":contentsDownloadTimer"
            // Cancelling by tag before enqueueing leaves at most one pending request from this
            // method; triggerAtMillis is used as a delay from now, not as an absolute time.
            workManager.cancelAllWorkByTag(tag)
            val workRequest: OneTimeWorkRequest = OneTimeWorkRequest.Builder(ContentsDownloadWorker::class.java)
                .setInitialDelay(triggerAtMillis, TimeUnit.MILLISECONDS)
                .addTag(tag)
                .build()
            workManager.enqueue(workRequest)
        }

        /**
         * リクエストのキャンセル
         */
        @JvmStatic
        fun cancelRequest(context: Context) {
            DebugLog.d("ContentsDownloadWorker", "cancel Request")
            WorkManager.getInstance(context)
                .cancelAllWorkByTag(context.packageName + ":contentsDownloadTimer")
        }
    }

    override fun doWork(): Result {
        DebugLog.d("ContentsDownloadWorker", "doWork")

        // ログ記録
        EventLogger.logMessage("[DEBUG]ContentsDownloadWorker doWork")
        // Each run is recorded in the error history as a recovery entry before the download
        // manager is called.
        ErrorHistoryRepository.insertError(
            applicationContext,
            "recovery",
            "download by work manager",
            null,
            null
        )
        ContentsDownloadManager.getInstance(applicationContext)
            .onAlarmFired()
        // Success is returned whenever onAlarmFired returns without throwing, so WorkManager does
        // not retry this job.
        return Result.success()
    }
}
