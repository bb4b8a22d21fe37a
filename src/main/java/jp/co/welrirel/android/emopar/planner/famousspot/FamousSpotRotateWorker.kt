/*
 * WorkManager job that, each time it runs, logs the current time, sends the famous-spot rotate
 * action as a local broadcast and reports success; it schedules nothing itself.
 */
package jp.co.welrirel.android.emopar.planner.famousspot

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.util.DebugLog
import java.util.Date

class FamousSpotRotateWorker(cxt: Context, params: WorkerParameters) : Worker(cxt, params) {

    companion object {
        private val TAG = "RotateWorker"
    }

    override fun doWork(): Result {
        DebugLog.debugLog(TAG, "do Work:" + Date())
        // The broadcast reaches only receivers registered with LocalBroadcastManager in this
        // process.
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent("jp.co.welrirel.android.emopar.planner.famousspot.action.ROTATE_FIRE"))

        return Result.success()
    }
}
