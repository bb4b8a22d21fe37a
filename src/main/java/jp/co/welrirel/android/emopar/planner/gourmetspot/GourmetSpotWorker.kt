/*
 * One-shot WorkManager timer for gourmet spots. scheduleDelayed replaces any pending job under the
 * package-scoped tag with a new request after the given delay. When that job runs, doWork sends
 * the set-gourmet-spot local broadcast and always reports success, so WorkManager does not retry
 * it.
 */
package jp.co.welrirel.android.emopar.planner.gourmetspot

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.util.DebugLog
import java.util.concurrent.TimeUnit

class GourmetSpotWorker(context: Context, pWorkParams: WorkerParameters) : Worker(context, pWorkParams) {
    companion object {
        @JvmStatic
        private val TAG = "GourmetSpotWorker"

        @JvmStatic
        fun scheduleDelayed(context: Context, delay: Long) {
            DebugLog.debugLog(TAG, "request delayed: delay = $delay")
            val holder = WorkManager.getInstance(context)
            val tag = context.packageName + ":gourmetSpotTimer"
            // Cancelling by tag before enqueueing means a new call replaces earlier pending
            // requests instead of adding to them.
            holder.cancelAllWorkByTag(tag)
            holder.enqueue(OneTimeWorkRequest.Builder(GourmetSpotWorker::class.java)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .addTag(tag)
                .build())
        }
    }
    override fun doWork(): Result {
        DebugLog.debugLog(TAG, "doWork")
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent("jp.co.welrirel.android.emopar.planner.gourmetspot.action.SET_GOURMET_SPOT"))
        return Result.success()
    }


}
