/*
 * One-shot timer that, when it fires, sends a local broadcast with the SET_REGIONAL_FOOD action.
 * schedule replaces any pending timer of this kind with a new one set to the given delay, and
 * doWork runs when the delay expires.
 */
package jp.co.welrirel.android.emopar.planner.regionalfood

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.util.DebugLog
import java.util.concurrent.TimeUnit

class RegionalFoodWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {
    override fun doWork(): Result {
        DebugLog.d("RegionalFoodWorker", "doWork")

        val intent = Intent("jp.co.welrirel.android.emopar.planner.regionalfood.action.SET_REGIONAL_FOOD")
        // Only receivers registered with LocalBroadcastManager in this process receive this
        // broadcast.
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
        // Always reports success, so WorkManager never retries the work.
        return Result.success()
    }

    companion object {
        @JvmStatic
        fun schedule(context: Context, delayMillis: Long) {
            DebugLog.d("RegionalFoodWorker", "request delayed: delay = $delayMillis")

            val manager = WorkManager.getInstance(context)
            // The tag is specific to the package, so cancelling by tag affects only this app's
            // regional-food timer.
            val tag = context.packageName + ":regionalFoodTimer"
            // Cancelling first means repeated calls leave only the most recent request pending.
            // For example, scheduling 60000 ms and then 5000 ms fires once, after about 5000 ms
            // from the second call.
            manager.cancelAllWorkByTag(tag)
            val request = OneTimeWorkRequest.Builder(RegionalFoodWorker::class.java)
                .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                .addTag(tag)
                .build()
            manager.enqueue(request)
        }
    }
}
