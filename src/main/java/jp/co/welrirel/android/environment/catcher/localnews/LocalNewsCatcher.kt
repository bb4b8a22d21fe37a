/*
 * Schedules local-news downloads and turns their completions into LocalNews events.
 * createDownloader builds the LocalNewsDownloadTask, and scheduleNextAlarm refreshes that task's
 * news list from LocalNewsDao before it picks the next trigger time. Start, each command and each
 * finished download all reschedule. Successful downloads report through contentDownloadListener,
 * which debounces refreshes on a private HandlerThread so that a burst yields one event.
 * onCatcherStart must create the handler before any completion arrives, and onCatcherStop quits
 * that thread.
 */
package jp.co.welrirel.android.environment.catcher.localnews

import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import app.db.LocalNewsDao
import app.device2.Logger2
import app.download2.ContentDownloadJob
import app.download2.TriggerTimes
import app.download3.ContentsCallback
import app.download3.LocalNewsDownloadTask
import jp.co.welrirel.android.environment.catcher.AbstractContentsDownloadCatcher
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * ローカルニュースデータの配信
 */
@Suppress("TooManyFunctions")
class LocalNewsCatcher : AbstractContentsDownloadCatcher(), ContentsCallback {

    /**
     * Set only in createDownloader, but scheduleNextAlarm reads it, so a schedule before
     * createDownloader throws UninitializedPropertyAccessException.
     */
    private lateinit var contents: LocalNewsDownloadTask
    private val handlerThread: HandlerThread = HandlerThread("LocalNewsCatcher")
    /**
     * Bound to handlerThread's looper in onCatcherStart, and every debounce post goes through it.
     */
    private lateinit var handler: Handler

    private val refreshRunnable = Runnable { refreshLocalNews(this@LocalNewsCatcher) }

    /**
     * ローカルニュースデータ取得完了リスナ
     */
    private val contentDownloadListener = ContentsCallback {
        isSuccess -> onDownloadCompletion(this@LocalNewsCatcher, isSuccess)
    }

    companion object {
        private const val CATCHER_NAME = "LocalNewsCatcher"

        /**
         * ローカルニュース更新時の処理
         */
        private fun refreshLocalNews(catcher: LocalNewsCatcher) {
            catcher.dispatchEvent("LocalNews", null)
        }

        /**
         * 都道府県ローカルニュースデータのダウンロードが終了した際の処理
         *
         * - ダウンロード結果
         */
        private fun onDownloadCompletion(catcher: LocalNewsCatcher, isSuccess: Boolean) {
            if (isSuccess) {
                Logger2.debug(CATCHER_NAME, "contentDownloadCompletionListener isSuccess:$isSuccess")
                // 連続した完了通知は最後の1回から10秒後にまとめて配信する
                catcher.handler.removeCallbacks(catcher.refreshRunnable)
                // Example: completions at 0 s, 4 s and 7 s each cancel the previous post, so one
                // LocalNews event fires at 17 s. Failed downloads post nothing.
                catcher.handler.postDelayed(catcher.refreshRunnable, TimeUnit.SECONDS.toMillis(10))
            }
        }
    }

    private fun areAllPermissionsGranted(newsList: List<String>?): Boolean {
        // True when the list is null or empty, or when every prefecture code has at least one
        // stored news row. A single code with zero rows makes it false.
        return newsList?.all { LocalNewsDao.countNewsByPrefCode(context, it) != 0 }?: true
    }

    private fun scheduleNextAlarm(isRegular: Boolean) {
        // 登録されたニュースリストを更新する
        contents.newsList = LocalNewsDao.getPrefCodeTypeMap(context).keys.toList()
        val triggerDetail = when {
            (!isRegular || contents.newsList!!.isNotEmpty()) && areAllPermissionsGranted(contents.newsList!!) -> {
                val firstTriggerTime = TriggerTimes.nextHourlyTrigger(0, 5, 12, CATCHER_NAME)
                // The regular trigger lands 30 minutes after the computed hourly time.
                val secondTriggerTime = firstTriggerTime + TimeUnit.MINUTES.toMillis(30)
                "regularly" to secondTriggerTime
            }
            else -> {
                val triggerTime = TriggerTimes.nextHourlyTrigger(0, 1, 1, CATCHER_NAME)
                "start" to triggerTime
            }
        }
        // The label (regularly or start) travels with the time into the base class's download
        // event.
        sendDownloadEvent(triggerDetail.second, triggerDetail.first)
        Logger2.debug(CATCHER_NAME, "setNextAlarm: ${SimpleDateFormat("MM/dd HH:mm:ss", Locale.US).format(Date(triggerDetail.second))}")
    }

    override fun onCatcherStart(): Int {
        Logger2.debug(CATCHER_NAME, "onStart")
        // HandlerThreadの初期化
        handlerThread.start()
        handler = Handler(handlerThread.looper)
        // The handler exists before the base start runs, so any completion that the start triggers
        // can already post.
        val startCode = super.onCatcherStart()
        scheduleNextAlarm(true)
        return startCode
    }

    override fun onCatcherStop(): Int {
        // quitSafely drops messages that are not yet due, so a refresh still waiting out its
        // 10-second delay is discarded.
        handlerThread.quitSafely()
        return super.onCatcherStop()
    }

    override fun onCommand(command: String, data: Bundle?): Int {
        // A command reschedules as a regular run before the base class handles it.
        scheduleNextAlarm(true)
        return super.onCommand(command, data)
    }

    /**
     * コンテンツ取得処理完了時のコールバック
     */
    override fun onComplete(isSuccess: Boolean) {
        // Runs for success and failure alike, always with isRegular false.
        scheduleNextAlarm(false)
    }

    override fun createDownloader(): ContentDownloadJob {
        contents = LocalNewsDownloadTask(context, this, contentDownloadListener)
        return contents
    }
}
