/*
 * Schedules downloads of local specialty content for the prefecture the device was last located
 * in, but only when that prefecture is not the home one. createDownloader sets the lateinit
 * GourmetLocalDownload, and both scheduling methods overwrite its list with a single prefecture
 * code. onComplete chains the next scheduled download. Each successful download posts one
 * GourmetLocal event ten seconds later through the handler, with the pending refresh replaced
 * rather than duplicated.
 */
package jp.co.welrirel.android.environment.catcher.gourmet

import android.location.Location
import android.os.Bundle
import android.os.Handler
import app.citycode.CityCodeExplorer
import app.db.GourmetDataAccess
import app.db.HomesDao
import app.db.LocationDb
import app.download2.ContentDownloadJob
import app.download2.TriggerTimes
import app.download3.ContentsCallback
import app.download3.GourmetLocalDownload
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import jp.co.welrirel.android.environment.catcher.AbstractContentsDownloadCatcher
import app.device2.Logger2

class GourmetLocalCatcher : AbstractContentsDownloadCatcher(), ContentsCallback {

    private val handler = Handler()
    private val refreshTask = Runnable { refreshGourmetLocal(this@GourmetLocalCatcher) }

    private lateinit var contents: GourmetLocalDownload
    private val completionListener: ContentsCallback =
        ContentsCallback { result -> onContentDownloadCompleted(this@GourmetLocalCatcher, result) }

    private fun countContents(prefCodes: List<String>?): Int {
        if (prefCodes == null) return 0
        return prefCodes.map { GourmetDataAccess.getLocalGourmetCount(context, it) }.sum()
    }

    private fun scheduleNextAlarm(isStart: Boolean = false) {
        val cityCodes = CityCodeExplorer.getInstance(context)
        // The prefecture comes from the last stored location. If no city matches, the method
        // returns and this path schedules no further download.
        val city = cityCodes.lookupCity(LocationDb.getLastLocation(context)) ?: return

        //ホーム都道府県に居る場合はローカルコンテンツを更新しない
        if (HomesDao.isInHomePrefecture(context, city.prefCode)) return

        // The list always holds exactly one code here, so the empty-data check below counts local
        // rows for that prefecture alone.
        contents.list = listOf(city.prefCode)

        // スタート時だけ特別な処理 (データが空の場合)
        val triggerData = if (isStart && (countContents(contents.list) <= 0) ) {
            Pair("start", TriggerTimes.nextHourlyTrigger(0, 1, 1, "GourmetLocalCatcher"))
        } else {
            Pair("regularly", TriggerTimes.nextIntervalTrigger(0, 60 * 12, 60 * 12, "GourmetLocalCatcher"))
        }
        sendDownloadEvent(triggerData.second, triggerData.first)
        val format = SimpleDateFormat("MM/dd HH:mm:ss", Locale.US)
        Logger2.debug("GourmetLocalCatcher", "setNextAlarm: " + format.format(Date(triggerData.second)))
    }

    private fun scheduleAlarmOnDemand(location: Location) {
        val cityCodes = CityCodeExplorer.getInstance(context)
        // The on-demand path applies the same city lookup and home-prefecture check to the given
        // location instead of the stored one.
        val city = cityCodes.lookupCity(location) ?: return

        //ホーム都道府県に居る場合はローカルコンテンツを更新しない
        if (HomesDao.isInHomePrefecture(context, city.prefCode)) return

        contents.list = listOf(city.prefCode)
        // The download fires one minute later: a command at 10:00:00 gives a trigger time of
        // 10:01:00.
        val triggerTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1)
        sendDownloadEvent(triggerTime, "demand")

        val format = SimpleDateFormat("MM/dd HH:mm:ss", Locale.US)
        Logger2.debug("GourmetLocalCatcher", "setNextAlarmOnDemand: " + format.format(Date(triggerTime)))
    }

    override fun onComplete(result: Boolean) {
        scheduleNextAlarm()
    }

    override fun onCatcherStart(): Int {
        Logger2.debug("GourmetLocalCatcher", "onStart")
        val result = super.onCatcherStart()
        scheduleNextAlarm(true)
        return result
    }

    override fun onCommand(command: String?, bundle: Bundle?): Int {
        // This catcher reads the Location_local key, which is separate from the Location key that
        // GourmetCatcher reads. The superclass still handles the command afterwards.
        if (bundle != null && bundle.containsKey("Location_local")) {
            val location = bundle.getParcelable<Location>("Location_local")
            if (location != null) scheduleAlarmOnDemand(location)
        }
        return super.onCommand(command, bundle)
    }

    override fun createDownloader(): ContentDownloadJob? {
        contents = GourmetLocalDownload(context, this, completionListener)
        return contents
    }

    companion object {
        private fun onContentDownloadCompleted(action: GourmetLocalCatcher, result: Boolean) {
            if (result) {
                Logger2.debug("GourmetLocalCatcher", "contentDownloadCompletionListener isSuccess:$result")
                // Replacing the pending task means that successes within ten seconds of each other
                // yield one GourmetLocal event.
                action.handler.removeCallbacks(action.refreshTask)
                action.handler.postDelayed(action.refreshTask, 10 * 1000)
            }
        }

        private fun refreshGourmetLocal(action: GourmetLocalCatcher) {
            action.dispatchEvent("GourmetLocal", null)
        }
    }
}
