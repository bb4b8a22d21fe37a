/*
 * Schedules and triggers downloads of event information for prefecture codes found near a home
 * record or near a supplied location. The base catcher calls createDownloader, which builds the
 * EventInfo2Download kept in contents, and every scheduling method reads it, so they must run
 * after that call. On start and after each finished download, it sets either a regular alarm or an
 * early start alarm through sendDownloadEvent. A Location extra in onCommand instead sets an alarm
 * one minute ahead. Each successful content download posts a debounced query that dispatches the
 * EventInfo2 action after QUERY_DELAY.
 */
package jp.co.welrirel.android.environment.catcher.event2

import android.location.Location
import android.os.Bundle
import android.os.Handler
import app.citycode.CityCodeExplorer
import app.db.HomesDao
import app.db.repository
import app.device2.Logger2
import app.download2.ContentDownloadJob
import app.download2.TriggerTimes
import app.download3.ContentsCallback
import app.download3.EventInfo2Download
import jp.co.welrirel.android.environment.catcher.AbstractContentsDownloadCatcher
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class EventInfo2Catcher : AbstractContentsDownloadCatcher(), ContentsCallback {

    /**
     * Assigned only in createDownloader; as a lateinit property, reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var contents: EventInfo2Download

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the catcher, so
     * queryTask runs on that thread.
     */
    private val handler: Handler = Handler()

    private val queryTask = Runnable {
        requestEventInfo(this)
    }

    private val contentDownloadListener: ContentsCallback =
        ContentsCallback { isSuccess ->
            onContentDownloadCompleted(
                this,
                isSuccess
            )
        }

    /**
     * A failed download does nothing. A success removes any pending task before posting, so
     * successes that arrive within QUERY_DELAY of each other collapse into one request, sent
     * QUERY_DELAY after the last of them.
     */
    private fun onContentDownloadCompleted(catcher: EventInfo2Catcher, isSuccess: Boolean) {
        if (isSuccess) {
            Logger2.debug("EventInfo2Catcher", "contentDownloadCompletionListener isSuccess:$isSuccess")
            catcher.handler.removeCallbacks(queryTask)
            catcher.handler.postDelayed(queryTask, QUERY_DELAY)
        }
    }

    /**
     * Returns the sum of what insertContentItem returns for each station, or 0 when stationIds is
     * null. Each item gets its own expiry: the current time plus EXPIRE_DURATION_DAYS days.
     */
    private fun insertContentItems(stationIds: List<String>?) =
        stationIds?.map { stationId ->
            val expire = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(EXPIRE_DURATION_DAYS)
            repository.insertContentItem(context, stationId, expire = expire)
        }?.sum() ?: 0

    /**
     * isUpdated is ignored, and since isFirst defaults to false, the regular alarm is always
     * chosen here.
     */
    override fun onComplete(isUpdated: Boolean) {
        scheduleNextAlarm()
    }

    override fun onCatcherStart(): Int {
        Logger2.debug("EventInfo2Catcher", "onStart")
        // super.onCatcherStart runs first; scheduleNextAlarm reads contents, which is assigned only in
        // createDownloader.
        val superResult = super.onCatcherStart()
        // Passing true lets the first schedule depend on whether any content items were stored.
        scheduleNextAlarm(true)
        return superResult
    }

    /**
     * The result is always that of super.onCommand. The extras only add an on-demand alarm when
     * they hold a non-null Location under EXTRA_LOCATION.
     */
    override fun onCommand(action: String?, extras: Bundle?): Int = with(extras) {
        if (this != null) {
            if (this.containsKey(EXTRA_LOCATION)) {
                val location = this.getParcelable<Location>(EXTRA_LOCATION)
                location?.let { scheduleOnDemandAlarm(it) }
            }
        }
        super.onCommand(action, extras)
    }

    private fun requestEventInfo(catcher: EventInfo2Catcher) {
        val action = "EventInfo2"
        catcher.dispatchEvent(action, null)
    }

    /**
     * When there is no home record, or findPrefCodesNearby returns null, no stations are set and
     * no alarm is scheduled.
     */
    private fun scheduleNextAlarm(isFirst: Boolean = false) {
        HomesDao.getHomeRecord(context)?.let { homeRecord ->
            CityCodeExplorer.getInstance(context).let {
                it.findPrefCodesNearby(homeRecord.location, 50000.0)?.let { cityCode ->
                    contents.setStations(cityCode.toList())
                    // Because of short-circuiting, content items are inserted only when isFirst is
                    // true. Example: a first start with two stations whose inserts each return 0
                    // sums to 0, so the early start alarm is chosen. Any positive sum, or any
                    // later call, picks the regular alarm.
                    val (alarmType, triggerAtMillis) = if (!isFirst || insertContentItems(contents.stations) > 0) {
                        Pair(
                            ALARM_TYPE_REGULAR,
                            TriggerTimes.nextIntervalTrigger(0, 168, 168, CATCHER_NAME)
                        )
                    } else {
                        // Nothing was stored on the first start, so schedule an early start
                        Pair(
                            ALARM_TYPE_START,
                            TriggerTimes.nextHourlyTrigger(0, 1, 1, CATCHER_NAME)
                        )
                    }

                    sendDownloadEvent(triggerAtMillis, alarmType)
                    Logger2.debug(
                        "EventInfo2Catcher", "setNextAlarm: " + SimpleDateFormat(
                            "MM/dd HH:mm:ss",
                            Locale.US
                        ).format(Date(triggerAtMillis))
                    )
                }
            }
        }

    }

    /**
     * Needs no home record. It replaces the stations with the codes near the given location, then
     * sets an alarm ON_DEMAND_DELAY_MINUTES from now.
     */
    private fun scheduleOnDemandAlarm(location: Location) {
        CityCodeExplorer.getInstance(context).let {
            contents.setStations(it.findPrefCodesNearby(location, 50000.0))

            val triggerAtMillis = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(
                ON_DEMAND_DELAY_MINUTES
            )
            sendDownloadEvent(triggerAtMillis, ALARM_TYPE_ON_DEMAND)
            Logger2.debug(
                "EventInfo2Catcher", "setNextAlarmOnDemand: " + SimpleDateFormat(
                    "MM/dd HH:mm:ss",
                    Locale.US
                ).format(Date(triggerAtMillis))
            )
        }
    }


    /**
     * Passes this, whose onComplete reschedules, and contentDownloadListener, which routes a
     * success flag to onContentDownloadCompleted.
     */
    override fun createDownloader(): ContentDownloadJob {
        contents = EventInfo2Download(context, this, contentDownloadListener)
        return contents
    }

    companion object {
        private const val CATCHER_NAME = "EventInfo2Catcher"
        private const val ALARM_TYPE_REGULAR = "regularly"
        private const val ALARM_TYPE_START = "start"
        private const val ALARM_TYPE_ON_DEMAND = "demand"
        private const val ON_DEMAND_DELAY_MINUTES: Long = 1

        private const val EXPIRE_DURATION_DAYS: Long = 14

        private const val EXTRA_LOCATION = "Location"
        private const val QUERY_DELAY: Long = 10000 // 10sec
    }
}
