/*
 * Detects visits to events the user saved as memos, using location updates and recorded stays.
 * start registers an observer on the memo URI and loads today's memos; after that, every location
 * update either extends the current visit's end time while the device is within 200 metres of the
 * visit point, or ends it. Any pending memo within 200 metres is then recorded as a visit,
 * deleted, made the current visit and dropped from the pending list. onDeactivate records visits
 * for events near each stay from the last 24 hours and clears the tracking state. start must run
 * first because it sets the context, and stop unregisters the observer.
 */
package app.events.visit

import android.content.Context
import android.database.ContentObserver
import android.location.Location
import android.net.Uri
import android.os.Handler
import app.collections.CollectionUtils
import app.db.RenriNoDao
import app.db.repository
import app.device2.Logger2
import app.util.DebugLog
import jp.co.welrirel.android.environment.db.contact.EventInfo2
import jp.co.welrirel.android.environment.db.contact.RenriNoData
import jp.co.welrirel.android.environment.db.contact.EventInfo2Data
import jp.co.welrirel.android.environment.db.contact.EventInfo2MemoData
import jp.co.welrirel.android.environment.db.contact.VisitEventInfo2Data
import java.util.concurrent.TimeUnit

class VisitEventDetector {
    companion object

    /**
     * Set by start; any method that uses it before start throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    // memoイベント
    private var pendingMemos: MutableList<EventInfo2MemoData>? = null

    // 訪問中の対象イベント
    private var currentVisit: VisitEventInfo2Data? = null

    // current訪問中イベント(In)位置情報
    private var lastVisitLocation: Location? = null

    /**
     * MEMOイベントの変更検知
     */
    private val memoObserver: MemoObserver = MemoObserver(Handler())

    /**
     * DBからmemoイベントロード
     */
    private fun loadMemoEvents() {
        // 訪問中イベントnull化
        this.currentVisit = null

        // 訪問処理対象イベントリスト取得
        val memoEvents: List<EventInfo2MemoData> =
            repository.getMemosOnDay(this.context, System.currentTimeMillis())

        // index重複を除去して保存
        val result = HashSet<Int?>()
        // Keeps the first memo for each index, so duplicate rows for one event are checked only
        // once per update.
        val memos = ArrayList<EventInfo2MemoData>()
        for (event in memoEvents) {
            if (result.add(event.index)) {
                memos.add(event)
            }
        }
        // currentVisit was cleared at the start of this method, so a reload, including one from
        // the observer, ends the current visit; the next update will not extend its end time.
        this.pendingMemos = CollectionUtils.mutableCopy(memos)

        DebugLog.debugLog(
            "EventVisitDetector",
            "updateMemoEventLIst sise: " + pendingMemos?.size
        )
    }

    /**
     * reload
     */
    fun reload() {
        // Same work as an observer-triggered reload, including dropping the current visit.
        this.loadMemoEvents()
    }

    /**
     * 検知開始
     */
    fun start(context: Context) {
        // Must be stored before registering and loading, since loadMemoEvents reads it.
        this.context = context

        // MEMO検知
        context.contentResolver.registerContentObserver(
            EventInfo2.URI_MEMO,
            true,
            memoObserver
        )
        DebugLog.debugLog(
            "EventVisitDetector",
            "registerContentObserver uri: " + EventInfo2.URI_MEMO
        )

        // MEMOロード
        this.loadMemoEvents()
    }

    /**
     * 位置機能解除時処理
     */
    fun onDeactivate() {
        // 滞訪処理

        //end time (now)
        val endTime = System.currentTimeMillis()

        //start time: 24 hours before
        val aDayDuration = TimeUnit.HOURS.toMillis(24)
        // Window is the 24 hours up to now.
        val startTime = endTime - aDayDuration

        //fetch stays visits from table by period
        val renriNoList = RenriNoDao.getStayVisits(context, startTime, endTime) as List<RenriNoData>

        //record visits to events near those stays
        DebugLog.debugLog(
            "EventVisitDetector",
            "onDeactivate renriNoList.size:" + renriNoList.size)
        // Each stay becomes a point named "Stay"; every event active during the stay and within
        // the 200 radius gets a visit with the stay's own start and end times.
        for (stay in renriNoList) {
            val location = Location("Stay")
            location.latitude = stay.latitude
            location.longitude = stay.longitude

            val nearbyStayEvents: List<EventInfo2Data> =
                repository.getEventsNear(
                    context,
                    location,
                    stay.startTime,
                    stay.endTime,
                    200f
                )

            DebugLog.debugLog(
                "EventVisitDetector", "stay at:" + stay.latitude
                        + "," + stay.longitude
                        + " time:" + stay.startTime + "-" + stay.endTime
                        + " eventList.size:" + nearbyStayEvents.size
            )
            for (event in nearbyStayEvents) {
                DebugLog.debugLog("EventVisitDetector", "VISIT EVENT: " + event.name)
                repository.insertEventVisit(context, event, stay.startTime, stay.endTime)
            }
        }

        //状態クリア
        this.pendingMemos = null
        // With pendingMemos null, onLocationChanged skips memo matching until the list is
        // reloaded. The observer stays registered, so a memo change reloads it.
        this.currentVisit = null
        this.lastVisitLocation = null
    }

    /**
     * 検知停止
     */
    fun stop() {
        // MEMO検知停止
        this.context.contentResolver.unregisterContentObserver(memoObserver)
        DebugLog.debugLog("EventVisitDetector", "unRegisterContentObserver")
    }

    /**
     * 移動処理
     *
     * @param location currentLocation
     */
    fun onLocationChanged(location: Location) {
        // 状況確認 訪問中
        if (currentVisit != null && lastVisitLocation != null) {
            // 直線距離更新
            val result = FloatArray(3)
            // Distance in metres from this fix to the memo point where the current visit began.
            Location.distanceBetween(
                location.latitude,
                location.longitude,
                lastVisitLocation!!.latitude,
                lastVisitLocation!!.longitude,
                result
            )

            // 距離判断:200m以内なら訪問終了時刻を更新
            if (result[0] < 200) {
                // 訪問範囲内 →　時間更新(訪問中)
                DebugLog.debugLog(
                    "EventVisitDetector",
                    "Update end visit time event: " + currentVisit!!.name
                )
                // Each update within 200 m moves the visit end to the current time, so the end
                // follows the last fix that was close enough.
                repository.updateVisitEnd(context, currentVisit!!, System.currentTimeMillis())
            } else {
                // 訪問範囲外　（訪問終了）→　null化
                DebugLog.debugLog(
                    "EventVisitDetector",
                    "End visiting event: " + currentVisit!!.name
                )
                // Leaving the 200 m radius ends tracking; the stored visit keeps the last end time
                // written.
                currentVisit = null
                lastVisitLocation = null
            }
        }


        // memo処理
        if (pendingMemos == null) {
            // Null only before start or after onDeactivate.
            return
        }
        // 新リストを作成
        val newArr: MutableList<EventInfo2MemoData> = ArrayList()

        // メモイベント処理対象リスト
        for (memoEvent in pendingMemos!!) {
            // 直線距離更新
            val result = FloatArray(3)
            // Fresh result array each pass; only result[0], the distance in metres, is read.
            Location.distanceBetween(
                location.latitude,
                location.longitude,
                memoEvent.latitude,
                memoEvent.longitude,
                result
            )

            // 距離計算&距離判断:200m以内なら最新訪問中場所(lastVisitLocation)を更新
            if (result[0] < 200) {
                // イベント詳細を取得
                val event = repository.getEvent(context, memoEvent.index)
                Logger2.debug(
                    "EventVisitDetector",
                    "getEventByIndex:" + memoEvent.index + " " + event
                )

                // If the event record is missing, the memo stays pending and is tried again on the
                // next update.
                if (event != null) {
                    // 指定イベントを訪問イベントとして記録
                    val startTime: Long = location.time
                    // Start time comes from the location fix, while the end is the current time.
                    // The memo is then deleted so it is not matched again.
                    repository.insertEventVisit(
                        context, event, startTime,
                        System.currentTimeMillis()
                    )
                    // memoイベント削除（引き続き訪問処理対象のmemoイベントだけを保存）
                    repository.deleteMemo(context, memoEvent)

                    // current更新
                    currentVisit = VisitEventInfo2Data(
                        event.index,
                        event.name!!,
                        startTime,
                        startTime + 5,
                        event.embedding!!,
                        0
                    )

                    // current距離算出開始位置更新
                    val postion = Location("VisitingEvent")
                    // The visit centre is the memo's coordinates, not the device position. If
                    // several memos are in range in one update, each is recorded and the last
                    // becomes the current visit.
                    postion.latitude = memoEvent.latitude
                    postion.longitude = memoEvent.longitude
                    lastVisitLocation = postion
                    Logger2.debug("EventVisitDetector", "VISIT MEMO EVENT: " + memoEvent.name)
                    // Skips adding this memo to the new list, which removes it from pendingMemos.
                    continue
                }
            }


            // 新リスト充実（訪問処理移行しなかった或いは引き続き訪問処理対象の新MEMOイベント）
            newArr.add(memoEvent)
        }
        // MEMOリスト更新（新しいリストと置き換え）
        pendingMemos = newArr
    }

    /**
     * MemoObserver ContentObserver
     */
    inner class MemoObserver(handler: Handler) : ContentObserver(handler) {
        /**
         * Reloads memos on any change under the memo URI, descendants included.
         */
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            DebugLog.debugLog(
                "EventVisitDetector", "onChange selfChange:" + selfChange
                        + " uri:" + uri
            )
            super.onChange(selfChange, uri)
            loadMemoEvents()
        }
    }
}
