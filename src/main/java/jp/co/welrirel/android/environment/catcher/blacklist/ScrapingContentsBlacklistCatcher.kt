/*
 * Schedules the scraping blacklist download in two phases: a start trigger when the catcher
 * starts, then a regular trigger after every completion. createDownloader passes this object as
 * the ContentsCallback of ScrapingBlacklistDownload, and that is how onComplete gets called. Only
 * a successful run dispatches the ScrapingContentsBlacklist event.
 */
package jp.co.welrirel.android.environment.catcher.blacklist

import app.download2.ContentDownloadJob
import app.download2.TriggerTimes
import app.download3.ContentsCallback
import app.download3.ScrapingBlacklistDownload
import app.device2.Logger2
import jp.co.welrirel.android.environment.catcher.AbstractContentsDownloadCatcher

class ScrapingContentsBlacklistCatcher : AbstractContentsDownloadCatcher(), ContentsCallback {

    override fun createDownloader(): ContentDownloadJob {
        return ScrapingBlacklistDownload(context, this)
    }

    override fun onComplete(success: Boolean) {
        if (success) {
            dispatchEvent("ScrapingContentsBlacklist", null)
        }
        // The next trigger is scheduled whether or not the download succeeded, so a failure does
        // not stop the regular schedule.
        scheduleNextAlarm(false)
    }


    override fun onCatcherStart(): Int {
        Logger2.debug(TAG, "onStart")
        // The base start runs first, and its result is returned only after the start trigger is
        // scheduled.
        val onCatcherStart = super.onCatcherStart()
        scheduleNextAlarm(true)
        return onCatcherStart
    }

    /**
     * The Pair's first value is the label given to sendDownloadEvent, either start or regularly,
     * and its second value is the computed trigger time.
     */
    private fun scheduleNextAlarm(isStarted: Boolean) {
        // 起動時は早めに、それ以外は定期間隔でチェック
        val timePair = if (isStarted) {
            val nextTime = TriggerTimes.nextHourlyTrigger(0, 1, 1, TAG)
            Pair("start", nextTime)
        } else {
            val nextTime = TriggerTimes.nextHourlyTrigger(0, 24, 24, TAG)
            Pair("regularly", nextTime)
        }
        sendDownloadEvent(timePair.second, timePair.first)
        Logger2.debug(TAG, "setNextAlarm: ${timePair.second}")
    }

    companion object {
        private const val TAG = "ScrapingContentsBlacklistCatcher"
    }

}
