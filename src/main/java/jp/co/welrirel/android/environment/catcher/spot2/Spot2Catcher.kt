/*
 * Schedules downloads of spot text content for the prefecture codes found near the home record or
 * near a location passed in a command. createDownloader stores the downloader in contents. Both
 * scheduling paths write the nearby code list into it before requesting a download. The downloader
 * gets this class as its callback, and onComplete schedules the next download whatever the result.
 * downloadListener handles only successful past downloads: it re-dispatches the "Spot2" event ten
 * seconds later.
 */
package jp.co.welrirel.android.environment.catcher.spot2

import android.location.Location
import android.os.Bundle
import android.os.Handler
import app.citycode.CityCodeExplorer
import app.db.HomesDao
import app.db.SpotRepository
import app.device2.Logger2
import app.download2.ContentDownloadJob
import app.download2.TriggerTimes
import app.download3.ContentsCallback
import app.download3.Spot2TextDownload
import jp.co.welrirel.android.environment.catcher.AbstractContentsDownloadCatcher
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * スポット情報2のカッチャー.
 */
class Spot2Catcher : AbstractContentsDownloadCatcher(), ContentsCallback {

    /**
     * Assigned only in createDownloader; reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var contents: Spot2TextDownload

    // アラーム設定のタイミングを遅らせるためにHandlerに渡す処理
    private val alarmRunnable: Runnable = Runnable { this.onAlarmFired() }

    // アラーム設定のタイミングを遅らせるためのHandler
    private val handler = Handler()

    /**
     * 過去ダウンロードの完了リスナー
     */
    private val downloadListener = ContentsCallback { isSuccess ->
        if (isSuccess) {
            Logger2.debug(TAG, "contentDownloadCompletionListener isSuccess:$isSuccess")

            // 10秒後に Spot2 のイベントを配送し直す
            handler.removeCallbacks(alarmRunnable)
            // Removing the pending post first means several successes within 10,000 ms give one
            // dispatch, 10 s after the last success; failures post nothing.
            handler.postDelayed(alarmRunnable, 10_000)
        }
    }

    /**
     * コンテンツ数を集計する
     */
    private fun countNearbyContents(spotList: List<String>?) =
        spotList?.map { SpotRepository.countSpots(context, it) }?.sum() ?: 0

    /**
     * Spot2 のイベントを配送する.
     */
    private fun onAlarmFired() {
        dispatchEvent("Spot2", null)
    }

    /**
     * Returns without scheduling when there is no home record or no nearby codes. When isStart is
     * true and zero spots are stored for those codes, the hourly trigger is used with reason
     * "start". Otherwise the interval trigger is used with 60 * 12 = 720 as its second and third
     * arguments.
     */
    private fun scheduleNextAlarm(isStart: Boolean = false) {
        val home = HomesDao.getHomeRecord(context) ?: return
        val explorer = CityCodeExplorer.getInstance(context)
        val cityCodes = explorer.findPrefCodesNearby(home.location, 50000.0) ?: return
        // Overwrites the downloader's list on every call, so the latest schedule decides which
        // codes are fetched.
        contents.spotList = cityCodes.toList()
        // 起動時でコンテンツが無ければ "start"、それ以外は "regularly" で設定
        val (reason, triggerAt) = if (isStart && countNearbyContents(contents.spotList) <= 0) {
            "start" to TriggerTimes.nextHourlyTrigger(0, 1, 1, "Spot2Catcher")
        } else {
            "regularly" to TriggerTimes.nextIntervalTrigger(
                0, 60 * 12, 60 * 12, "Spot2Catcher"
            )
        }
        // triggerAt is epoch milliseconds, as the Date formatting in the log shows.
        sendDownloadEvent(triggerAt, reason)
        Logger2.debug(TAG, "setNextAlarm: ${SimpleDateFormat("MM/dd HH:mm:ss", Locale.US).format(Date(triggerAt))}")
    }

    /**
     * Unlike scheduleNextAlarm, a null code list is assigned as is rather than stopping the
     * request.
     */
    private fun refreshContentsAt(location: Location) {
        val explorer = CityCodeExplorer.getInstance(context)
        val cityCodes = explorer.findPrefCodesNearby(location, 50000.0)
        contents.spotList = cityCodes
        // 1分後に更新
        val triggerAt = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1)
        sendDownloadEvent(triggerAt, "demand")
        Logger2.debug(TAG, "setNextAlarmOnDemand: ${SimpleDateFormat("MM/dd HH:mm:ss", Locale.US).format(Date(triggerAt))}")
    }

    override fun onComplete(isSuccess: Boolean) {
        scheduleNextAlarm()
    }

    override fun onCatcherStart(): Int {
        Logger2.debug(TAG, "onStart")
        val result = super.onCatcherStart()
        // Runs after super.onCatcherStart() and reads contents, so createDownloader must have run by
        // now. true selects the "start" trigger when no spots are stored nearby.
        scheduleNextAlarm(true)
        return result
    }

    override fun onCommand(command: String?, args: Bundle?): Int {
        // Only a Bundle holding the "Location" key starts a refresh; the command string is not
        // checked, and super.onCommand runs either way.
        val location = args?.takeIf { it.containsKey("Location") }?.getParcelable<Location>("Location")
        if (location != null) {
            refreshContentsAt(location)
        }
        return super.onCommand(command, args)
    }

    /**
     * Each call replaces contents, so later spot lists go to the newest downloader.
     */
    override fun createDownloader(): ContentDownloadJob {
        contents = Spot2TextDownload(context, this, downloadListener)
        return contents
    }

    companion object {
        private const val TAG = "Spot2Catcher"
    }
}
