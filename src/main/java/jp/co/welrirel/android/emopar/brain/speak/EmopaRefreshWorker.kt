/*
 * Runs as a one-time WorkManager job that either fully refreshes the external modules or repairs
 * download scheduling and checks the landmark database. scheduleRefresh replaces any pending job
 * under the package-scoped tag, and cancelRefresh removes it. Inside doWork, a refresh needs both
 * seven days since the last stored refresh time and an error or updated status. A refresh returns
 * early and skips the download and landmark checks. Any exception asks WorkManager to retry after
 * a linear 30-minute backoff.
 */
package jp.co.welrirel.android.emopar.brain.speak

import android.content.Context
import android.os.Process
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.content.ExternalFileExtractor
import app.content.LandmarkExternalModule
import app.db.ErrorHistoryRepository
import app.download2.ContentsDownloadManager
import app.settings.PreferenceStore
import app.util.DebugLog
import app.util.EventLogger
import app.status.StatusInfo
import java.security.SecureRandom
import java.util.concurrent.TimeUnit

class EmopaRefreshWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {

    override fun doWork(): Result {
        DebugLog.d(TAG, "doWork")
        EventLogger.logMessage("[DEBUG]EmopaRefreshWorker doWork")
        DebugLog.d(TAG, "do work count = $runAttemptCount")
        // runAttemptCount starts at 0, so the work body runs at most twice: the first attempt and
        // one retry. A third attempt fails at once.
        if (runAttemptCount > 1) {
            return Result.failure()
        }

        try {
            val prefs = applicationContext.getSharedPreferences("external_module", Context.MODE_PRIVATE)
            val lastRefreshTime = prefs.getLong(KEY_LAST_REFRESH_TIME, 0)

            // The stored time defaults to 0, so the first run on a device always passes this
            // seven-day gate.
            if (System.currentTimeMillis() - lastRefreshTime > TimeUnit.DAYS.toMillis(7)) {

                // An error status is checked first, so it wins when both conditions hold.
                val refreshReason: String? = when {
                    StatusInfo.hasError(applicationContext) -> "refresh cause by error"
                    StatusInfo.isUpdated(applicationContext) -> "refresh after update"
                    else -> null
                }

                if (refreshReason != null) {
                    DebugLog.d(TAG, refreshReason)
                    val preferenceStore = PreferenceStore(applicationContext)
                    // Emopar is disabled while the modules are cleaned and then re-enabled in the
                    // same order.
                    preferenceStore.setEmoparEnabled(false)
                    ExternalFileExtractor.getInstance(applicationContext).cleanModules()
                    preferenceStore.setEmoparEnabled(true)
                    ErrorHistoryRepository.insertError(applicationContext, "recovery", "refresh", null, null)
                    EventLogger.logMessage("[Refresh] restart emopar for refresh")

                    // 前回リフレッシュ時刻更新
                    val editor = prefs.edit()
                    // The time is stored only after a real refresh, so runs that find no reason
                    // keep re-checking the condition.
                    editor.putLong(KEY_LAST_REFRESH_TIME, System.currentTimeMillis())
                    editor.apply()

                    return Result.success()
                }
            }

            // DL局設定時刻補正
            val contentsDownloadManager = ContentsDownloadManager.getInstance(applicationContext)
            // scheduleRecovery returns true when it restarted the download schedule, and only that
            // case is recorded in the error history.
            val isRestarted = contentsDownloadManager.scheduleRecovery()

            if (isRestarted) {
                ErrorHistoryRepository.insertError(applicationContext, "recovery", "fix download time", null, null)
            }
            if (!LandmarkExternalModule(applicationContext).isInstalled()) {
                DebugLog.d(TAG, "LandmarkDB is not installed. Restart...")
                EventLogger.logMessage("[Speak] LandmarkDB is not installed. Restart...")
                // Killing the process ends doWork without returning a result.
                Process.killProcess(Process.myPid())
            }
        } catch (e: Exception) {
            // Any exception becomes a retry, which the attempt check at the top then caps.
            return Result.retry()
        }

        return Result.success()
    }

    companion object {
        private const val TAG = "EmopaRefreshWorker"
        private const val TAG_REFRESH = ":refreshTimer"
        private const val KEY_LAST_REFRESH_TIME = "last_refresh_time"

        private val minIntervalSeconds = TimeUnit.MINUTES.toSeconds(1)
        private val maxIntervalSeconds = TimeUnit.MINUTES.toSeconds(60)

        @JvmField
        val randomDelaySeconds = SecureRandom().nextInt((maxIntervalSeconds - minIntervalSeconds).toInt()) + minIntervalSeconds


        /**
         * リフレッシュ要求を取り消す。
         * @param context コンテキスト
         */
        @JvmStatic
        fun cancelRefresh(context: Context) {
            DebugLog.d(
                TAG, "cancel Request"
            )
            WorkManager.getInstance(context)
                .cancelAllWorkByTag(context.packageName + TAG_REFRESH)
        }

        /**
         * リフレッシュ要求を発行する。
         * @param context コンテキスト
         */
        @JvmStatic
        fun scheduleRefresh(context: Context) {
            DebugLog.d(
                TAG, "request Delayed"
            )
            val workManager = WorkManager.getInstance(context)
            val tag = context.packageName + TAG_REFRESH
            // Existing tagged work is cancelled first; cancelled work counts as finished, so the
            // KEEP policy below enqueues the new request instead of keeping the old one.
            workManager.cancelAllWorkByTag(tag)
            val req = OneTimeWorkRequest.Builder(EmopaRefreshWorker::class.java)
                .setInitialDelay(randomDelaySeconds, TimeUnit.SECONDS)
                .addTag(tag)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.MINUTES)
                .build()
            // KEEP still leaves a running or pending "refresh work" in place if it lacks this tag.
            workManager.enqueueUniqueWork("refresh work", ExistingWorkPolicy.KEEP, req)
        }
    }
}
