/*
 * One-shot WorkManager timer for local news. scheduleAlarm logs the expected fire time, cancels
 * any pending job under the package-scoped tag and enqueues a new one after the given delay. When
 * the job runs, doWork sends the set-local-news-priority local broadcast and always reports
 * success.
 */
package jp.co.welrirel.android.emopar.planner.localnews

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.util.DebugLog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class LocalNewsWorker(context: Context, pWorkParams: WorkerParameters) : Worker(context, pWorkParams) {

    companion object {
        private val TAG = "LocalNewsWorker"
        fun scheduleAlarm(context: Context, delay: Long) {
            val alarmCalendar = Calendar.getInstance()
            // The calendar is used only for the log line, and it adds delay converted to Int; the
            // request itself uses the Long delay directly.
            alarmCalendar.add(Calendar.MILLISECOND, delay.toInt())
            DebugLog.debugLog(TAG, "setAlarm " + SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(Date(alarmCalendar.timeInMillis)))
            val request = OneTimeWorkRequest.Builder(LocalNewsWorker::class.java)
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .addTag(context.packageName + ":localNewsTimer")
                    .build()
            // Cancelling comes before enqueueing so the new request under the same tag is not
            // cancelled along with the old ones.
            WorkManager.getInstance(context).run {
                cancelAllWorkByTag(context.packageName + ":localNewsTimer")
                enqueue(request)
            }
        }
    }


    override fun doWork(): Result {
        DebugLog.debugLog(TAG, "doWork")
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent("jp.co.welrirel.android.emopar.planner.localnews.action.ACTION_SET_LOCALNEWS_PRIORITY"))
        return Result.success()
    }

}
