/*
 * Schedules downloads of gourmet content for prefectures near the home location and reacts when
 * they finish. The lateinit contents is set only by createDownloader, so that must have run before
 * either scheduling method writes prefecture codes into it. Each finished download reaches
 * onComplete, which schedules the next one, so the downloads form a self-renewing chain. Each
 * successful download also queues a delayed Gourmet event through the handler.
 */
package jp.co.welrirel.android.environment.catcher.gourmet

import android.location.Location
import android.os.Bundle
import android.os.Handler
import app.citycode.CityCodeExplorer
import app.db.GourmetDataAccess
import app.db.HomesDao
import app.download2.ContentDownloadJob
import app.download2.TriggerTimes
import app.download3.ContentsCallback
import app.download3.GourmetDownloader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import jp.co.welrirel.android.environment.catcher.AbstractContentsDownloadCatcher
import app.device2.Logger2

class GourmetCatcher : AbstractContentsDownloadCatcher(), ContentsCallback {

    /**
     * A no-argument Handler binds to the looper of the thread that creates the catcher, and
     * refreshTask runs on that thread.
     */
    private val handler = Handler()
    private val refreshTask = Runnable { refreshGourmet(this@GourmetCatcher) }

    private lateinit var contents: GourmetDownloader
    private val completionListener: ContentsCallback =
        ContentsCallback { result -> onContentDownloadCompleted(this@GourmetCatcher, result) }

    private fun countContents(prefCodes: List<String>?): Int {
        if (prefCodes == null) return 0
        return prefCodes.map { GourmetDataAccess.getGourmetCount(context, it)  }.sum()
    }

    private fun scheduleNextAlarm(isStart: Boolean = false) {
        // If there is no home record or no nearby prefecture list, the method returns without
        // scheduling anything. The chain then stops until the next start or Location command.
        val home = HomesDao.getHomeRecord(context) ?: return
        val cityCodes = CityCodeExplorer.getInstance(context)
        val prefCodes = cityCodes.findPrefCodesNearby(home.location, 50000.0) ?: return
        contents.prefCodes = prefCodes.toList()

        // スタート時だけ特別な処理 (データが空の場合)
        val triggerData = if (isStart && (countContents(contents.prefCodes) <= 0) ) {
            Pair("start", TriggerTimes.nextHourlyTrigger(0, 1, 1, "GourmetCatcher"))
        } else {
            Pair("regularly", TriggerTimes.nextIntervalTrigger(0, 60 * 12, 60 * 12, "GourmetCatcher"))
        }
        sendDownloadEvent(triggerData.second, triggerData.first)
        val format = SimpleDateFormat("MM/dd HH:mm:ss", Locale.US)
        Logger2.debug("GourmetCatcher", "setNextAlarm: " + format.format(Date(triggerData.second)))
    }

    private fun scheduleAlarmOnDemand(location: Location) {
        val cityCodes = CityCodeExplorer.getInstance(context)
        // Unlike scheduleNextAlarm, the nearby lookup result is assigned as it is, null included,
        // and the home record is not consulted.
        contents.prefCodes = cityCodes.findPrefCodesNearby(location, 50000.0)
        // The download fires one minute later: a call at 10:00:00 gives a trigger time of
        // 10:01:00.
        val triggerTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1)
        sendDownloadEvent(triggerTime, "demand")

        val format = SimpleDateFormat("MM/dd HH:mm:ss", Locale.US)
        Logger2.debug("GourmetCatcher", "setNextAlarmOnDemand: " + format.format(Date(triggerTime)))
    }

    override fun onComplete(result: Boolean) {
        scheduleNextAlarm()
    }

    override fun onCatcherStart(): Int {
        Logger2.debug("GourmetCatcher", "onStart")
        val result = super.onCatcherStart()
        scheduleNextAlarm(true)
        return result
    }

    override fun onCommand(command: String?, bundle: Bundle?): Int {
        // A Location extra adds an on-demand download, and the superclass still handles every
        // command afterwards.
        if (bundle != null && bundle.containsKey("Location")) {
            val location = bundle.getParcelable<Location>("Location")
            if (location != null) scheduleAlarmOnDemand(location)
        }
        return super.onCommand(command, bundle)
    }

    override fun createDownloader(): ContentDownloadJob? {
        contents = GourmetDownloader(context, this, completionListener)
        return contents
    }

    companion object {
        private fun onContentDownloadCompleted(action: GourmetCatcher, result: Boolean) {
            if (result) {
                Logger2.debug("GourmetCatcher", "contentDownloadCompletionListener isSuccess:$result")
                // Removing the pending task before posting leaves at most one refresh queued.
                // Several successes within 10 * 1000 ms therefore produce a single Gourmet event,
                // ten seconds after the last one.
                action.handler.removeCallbacks(action.refreshTask)
                action.handler.postDelayed(action.refreshTask, 10 * 1000)
            }
        }

        private fun refreshGourmet(action: GourmetCatcher) {
            action.dispatchEvent("Gourmet", null)
        }
    }
}
