/*
 * Fetches a device location through the fused location provider and hands one accepted fix to a
 * listener. Every public request except requestLocationUpdateForce first asks for the last known
 * location. If that fix fails isValid, the completion handler passes a list of RequestData to
 * requestUpdates. requestUpdates requests with the list's head and, when the result is unusable,
 * recurses on the tail if the next entry's accepts allows it. lastRequestTime is the shared
 * "measuring" marker: it is set when a request starts, and isMeasuring honours it for
 * measureTimeout. notifyListener, removeLocationUpdates and the dead-end paths reset it to -1.
 * lastLocation is loaded from LocationDb at construction and replaced on each delivery, so isValid
 * can reject a repeat of the previous fix.
 */
package jp.co.welrirel.android.environment.catcher.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Handler
import androidx.core.content.ContextCompat
import app.db.LocationDb
import app.device2.Logger2
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.Task
import java.util.concurrent.TimeUnit.MINUTES

class LocationRequester(private val context: Context, listener: LocationCatcher) {
    /**
     * Receives each accepted fix; notifyListener calls it after updates are removed and before
     * lastLocation is replaced.
     */
    fun interface LocationListener2 {
        /** 位置情報が取れた場合の処理  */
        fun onLocation(location: Location)
    }

    /**
     * リクエストに対する情報
     * @param priority
     * 位置情報リクエストの優先度。
     * 値は LocationRequest.create().priority と同じ
     * @param numUpdates
     * 何回の通知を受け取るか。
     * @param interval numUpdates の値が2以上の場合の通知間隔(ミリ秒)
     */
    open class RequestData(val priority: Int, val numUpdates: Int = 1, val interval: Long = 0) {
        /**
         * 直前のリクエストの結果を見て、このリクエストを実行するかどうか。
         * 特に処理しない場合は何もせずに true を返す。
         * @param location 直前のリクエストで受け取った位置情報。
         * @return このリクエストを実行してよい場合は true を返す。
         */
        open fun accepts(location: Location?): Boolean {
            // The default accepts any previous result, even null, so a plain RequestData placed
            // second in a list is always requested when the first step fails.
            return true
        }
    }

    /**
     * Filter for the second step of requestLocationUpdateWhenMoved. The high-accuracy request runs
     * only when the first step produced a fix at least minDistance (300 m) from the stored target.
     * For example, a rejected balanced fix with 150 m accuracy, 500 m from the target, lets the
     * high-accuracy request run; a fix 250 m away stops the chain.
     */
    private class DistanceRequestData(private val targetLocation: Location?) :
            RequestData(Priority.PRIORITY_HIGH_ACCURACY) {
        override fun accepts(location: Location?): Boolean {
            // A null previous fix means the first request returned no locations at all, so no
            // high-accuracy request follows.
            if (location == null) {
                return false
            }
            // Negative accuracy is treated as an abnormal value, as isValid also does.
            if (location.accuracy < 0) {
                return false
            }
            // With no stored target in LocationDb, any non-null fix with non-negative accuracy
            // passes the filter.
            if (targetLocation != null) {
                // Location.distanceBetween writes the distance in meters to results[0]; the size 3
                // leaves room for the bearings it also writes.
                val results = FloatArray(3)
                Location.distanceBetween(
                        targetLocation.latitude,
                        targetLocation.longitude,
                        location.latitude,
                        location.longitude,
                        results)
                if (results[0] < minDistance) {
                    return false
                }
            }
            return true
        }
    }

    /** 位置情報が取れた場合の処理  */
    private val listener: LocationListener2
    /**
     * Stays null until fine location permission is granted and initClient runs.
     * requestLastLocation and requestLocationUpdateForce check it before use.
     */
    private var client: FusedLocationProviderClient? = null
    /**
     * The single registered callback. requestUpdates removes the old one before creating a new
     * one, and removeLocationUpdates unregisters it and clears it.
     */
    private var callback: LocationCallback? = null
    /**
     * Bound to the looper of the constructing thread. It holds only timeout posts, so
     * removeCallbacksAndMessages(null) cancels all of them.
     */
    private val handler = Handler()
    private var lastRequestTime: Long = -1 // 計測を開始した時刻(計測中でない場合は -1)
    private var lastLocation // 最後に取得した位置情報
            : Location

    /**
     * コンストラクタ。
     */
    init {
        // Runs first so that a client already exists when permission was granted before
        // construction.
        initClient()
        var loc: Location? = null
        loc = LocationDb.getLastLocation(context)
        // With no stored location, a placeholder at 0,0 keeps lastLocation non-null, so the
        // duplicate check in isValid can always read it.
        if (loc == null) {
            loc = Location("dummy")
            loc.latitude = 0.0
            loc.longitude = 0.0
        }
        lastLocation = loc
        this.listener = listener
    }

    /**
     * 位置情報が取得できた際の処理
     * @param location 位置情報
     */
    private fun notifyListener(location: Location) {
        // Updates are stopped before the listener runs, so no further callback for this request
        // arrives.
        removeLocationUpdates()
        listener.onLocation(location)
        lastRequestTime = -1
        // Recorded after delivery, so isValid compares the next fix against this one.
        lastLocation = location
    }

    /**
     * 位置情報を取得する
     * @param next 位置情報が取れなかった場合にリクエストしてみる場合のリクエスト情報。
     * null の場合は何もリクエストしない。
     *
     */
    private fun requestLastLocation(next: List<RequestData?>?): Boolean {
        // Without a client nothing is requested. The false return tells the caller the request was
        // skipped.
        if (client == null) {
            Logger2.debug(TAG, "[Loc-EX][debug] getLastLocation skip(client not initialized)")
            return false
        }
        // An active measurement blocks a new one. Reading isMeasuring also resets a marker older
        // than measureTimeout.
        if (isMeasuring) {
            Logger2.debug(TAG, "[Loc-EX][debug] getLastLocation skip(isMeasuring)")
            return false
        }
        // Marked before the asynchronous call, so a second caller is rejected by isMeasuring while
        // this task is pending.
        lastRequestTime = System.currentTimeMillis()
        client!!.lastLocation.addOnCompleteListener { task -> onLastLocationComplete(next, task) }
        return true
    }

    /**
     * 位置情報を取得完了した時の処理
     * @param next 位置情報が取れなかった場合にリクエストしてみる場合のリクエスト情報。
     * null の場合は何もリクエストしない。
     * @param result 位置情報取得結果
     */
    private fun onLastLocationComplete(next: List<RequestData?>?, result: Task<Location>) {
        try {
            // Task.getResult throws a RuntimeException when the task failed, so the result is read
            // only from a successful task.
            val location = if (result.isSuccessful) result.result else null
            if (location == null) {
                Logger2.debug(TAG, "[Loc-EX][debug] getLastLocation result is null")
            } else {
                Logger2.debug(
                        TAG,
                        ("[Loc-EX][debug] getLastLocation "
                                + location.latitude
                                + ","
                                + location.longitude
                                + " acc:"
                                + location.accuracy
                                + " timeDiff:"
                                + (System.currentTimeMillis() - location.time)))
            }
            // A failed task, a null fix and a fix rejected by isValid all fall through to the same
            // fallback branch.
            if (result.isSuccessful && location != null && isValid(location, "LastLocation")) {
                Logger2.debug(
                        TAG,
                        ("[Loc-EX][end] update type:LastLocation "
                                + location.latitude
                                + ","
                                + location.longitude
                                + " acc:"
                                + location.accuracy
                                + " timeDiff:"
                                + (System.currentTimeMillis() - location.time)))
                // Tags the source on the delivered object. Fixes from requestUpdates are tagged
                // BALANCED or HIGH instead.
                location.provider = "Last"
                notifyListener(location)
                lastRequestTime = -1
            } else {
                // The whole list is handed on. Its first entry is requested without consulting
                // accepts; only later entries are filtered by accepts inside requestUpdates.
                if (next != null) {
                    // 次のリクエスト情報でリクエストする
                    requestUpdates(next)
                } else {
                    Logger2.debug(TAG, "[Loc-EX][end] type:LastLocation not-updated")
                    // With no fallback the measurement ends here, so the next request is not
                    // blocked.
                    lastRequestTime = -1
                }
            }
        } catch (e: RuntimeException) {
            // Any other failure still ends the measuring state, so later requests are not blocked
            // for the full timeout.
            lastRequestTime = -1
        }
    }

    /**
     * 位置情報が有効かどうか
     * @param location 位置情報
     * @param type ログ出力用の種別情報
     * @return 有効な場合は true
     */
    private fun isValid(location: Location, type: String): Boolean {
        // Accuracy is a radius in meters. 100 passes, while 100.5 or any negative value is
        // rejected.
        if (location.accuracy > 100 ||  // 精度が悪い
                location.accuracy < 0) { // 異常値
            Logger2.debug(
                    TAG,
                    ("[Loc-EX][debug] type:"
                            + type
                            + " invalid [poor accuracy] "
                            + location.latitude
                            + ","
                            + location.longitude
                            + " acc:"
                            + location.accuracy
                            + " timeDiff:"
                            + (System.currentTimeMillis() - location.time)))
            return false
        }
        // The age is measured against the current wall clock. A fix taken 6 minutes ago (360000
        // ms) exceeds the limit of 300000 ms and is rejected; one exactly 5 minutes old passes.
        if ((System.currentTimeMillis() - location.time) > maxLocationAge) {
            Logger2.debug(
                    TAG,
                    ("[Loc-EX][debug] type:"
                            + type
                            + " invalid [too old] "
                            + location.latitude
                            + ","
                            + location.longitude
                            + " acc:"
                            + location.accuracy
                            + " timeDiff:"
                            + (System.currentTimeMillis() - location.time)))
            return false
        }
        // Rejects the provider reporting the same fix again, meaning latitude, longitude and
        // timestamp all equal the last delivered one.
        if ((location.latitude == lastLocation.latitude
                        && location.longitude == lastLocation.longitude)
                        && location.time == lastLocation.time) {
            Logger2.debug(
                    TAG,
                    ("[Loc-EX][debug] type:"
                            + type
                            + " invalid [same as lastInfo] "
                            + location.latitude
                            + ","
                            + location.longitude
                            + " acc:"
                            + location.accuracy
                            + " timeDiff:"
                            + (System.currentTimeMillis() - location.time)))
            return false
        }
        return true
    }

    /**
     * 位置情報をリクエストする。
     *
     * @param list 複数のリクエスト情報。
     * 1リクエストで有効な位置情報が手に入らなかった場合、次のリクエスト情報を元にリクエストする。
     *
     */
    private fun requestUpdates(list: List<RequestData?>): Boolean {
        // Uses the same monitor as the @Synchronized public methods, so the callback swap cannot
        // interleave with them.
        synchronized(this) {
            // 位置情報のリクエスト内容
            val request = LocationRequest.create()
            // Only the head entry is requested. The list must be non-empty and its head non-null,
            // or the !! throws.
            val requestData = list[0]
            request.priority = requestData!!.priority
            // Expiry equals measureTimeout, so the request, the handler timeout and the
            // isMeasuring window all last 2 minutes.
            request.setExpirationDuration(measureTimeout)
            request.numUpdates = requestData.numUpdates
            // The interval matters only for repeated updates. For example, HIGH with numUpdates 2
            // and 60000 ms asks for two fixes a minute apart.
            if (requestData.numUpdates >= 2) {
                request.interval = requestData.interval
            }

            // Unregisters any previous callback and resets lastRequestTime; both are set again
            // below.
            removeLocationUpdates()
            // 位置情報の取得結果コールバックの内容
            callback = object : LocationCallback() {
                // Availability changes are only logged and do not end or advance the chain.
                override fun onLocationAvailability(availability: LocationAvailability) {
                    Logger2.debug(
                            TAG,
                            ("[Loc-EX][debug] type:"
                                    + requestData.priority
                                    + " onLocationAvailability null"))
                }

                override fun onLocationResult(result: LocationResult) {
                    Logger2.debug(
                            TAG, "[Loc-EX][debug] type:" + requestData.priority + " remove HandlerCallback")
                    // A result arrived, so every pending timeout post is dropped, including posts
                    // from earlier requests.
                    handler.removeCallbacksAndMessages(null)
                    // Keeps the first location even when it is invalid, so the next entry's
                    // accepts can judge it.
                    var empty: Location? = null
                    for (r in result.locations) {
                        Logger2.debug(
                                TAG,
                                ("[Loc-EX][debug] type:"
                                        + requestData.priority
                                        + " "
                                        + r.latitude
                                        + ","
                                        + r.longitude
                                        + " acc:"
                                        + r.accuracy
                                        + " timeDiff:"
                                        + (System.currentTimeMillis() - r.time)))
                    }
                    // Only the first location in a batch is validated; any others are just logged.
                    if (result.locations.isNotEmpty()) {
                        empty = result.locations.first()
                        if (isValid(empty, requestData.priority.toString())) {
                            // The tag follows the request priority, so anything other than
                            // balanced is tagged HIGH.
                            empty.provider =
                                    if (request.priority == Priority.PRIORITY_BALANCED_POWER_ACCURACY)
                                        "BALANCED"
                                    else "HIGH"
                            // notifyListener removes this callback, so the second update of a
                            // two-update request no longer arrives once the first is accepted.
                            notifyListener(empty)
                            Logger2.debug(
                                    TAG,
                                    ("[Loc-EX][end] update type:"
                                            + requestData.priority
                                            + " "
                                            + empty.latitude
                                            + ","
                                            + empty.longitude
                                            + " acc:"
                                            + empty.accuracy
                                            + " timeDiff:"
                                            + (System.currentTimeMillis() - empty.time)))
                            return
                        }
                    } else {
                        Logger2.debug(
                                TAG,
                                "[Loc-EX][debug] type:" + requestData.priority + " result.location is empty")
                    }
                    // Example with requestLocationUpdate's list [BALANCED, HIGH×2]: an invalid
                    // balanced fix lets HIGH run through the default accepts. If HIGH's first fix
                    // is also invalid, the list has size 1 and the chain ends. The callback stays
                    // registered there, so HIGH's second update is still checked.
                    if (list.size >= 2 && list[1]!!.accepts(empty)) {
                        // リクエストが複数あるなら、次のリクエストを再実行する
                        val subList = list.subList(1, list.size)
                        // The recursive call replaces this callback and restarts the timeout and
                        // lastRequestTime for the next entry.
                        requestUpdates(subList)
                    } else {
                        // Ends the measurement without removing updates, so later callbacks from
                        // this request can still arrive.
                        setLastRequestTime(-1)
                        Logger2.debug(
                                TAG, "[Loc-EX][end] type:" + requestData.priority + " not-updated")
                    }
                }
            }

            // 位置情報のリクエスト実行
            lastRequestTime = System.currentTimeMillis()
            Logger2.debug(TAG, "[Loc-EX][debug] type:" + requestData.priority + " request location")
            // These task listeners only log. The task reports whether registration succeeded,
            // while fixes arrive through the callback.
            val task =
                    client!!.requestLocationUpdates(request, callback!!, null).apply {
                        addOnCompleteListener { task -> onRequestComplete(requestData, task) }
                        addOnCanceledListener { onRequestCanceled(requestData) }
                        addOnFailureListener { exception -> onRequestFailed(requestData, exception) }
                    }

            // タイムアウト設定
            Logger2.debug(
                    TAG, "[Loc-EX][debug] type:" + requestData.priority + " register HandlerCallback")
            // The timeout only logs and clears posts. It neither removes updates nor resets
            // lastRequestTime; the request expiry and the isMeasuring time check end the
            // measurement instead.
            handler.postDelayed({ onTimeout(requestData) }, measureTimeout)
        }
        return true
    }

    /**
     * Logs the registration outcome only; it does not drive the chain.
     */
    private fun onRequestComplete(requestData: RequestData, result: Task<*>) {
        Logger2.debug(
                TAG,
                ("[Loc-EX][debug] type:"
                        + requestData.priority
                        + " requestLocation result isSuccessful:"
                        + result.isSuccessful))
    }

    /**
     * Logs cancellation only; measuring state is left as it is.
     */
    private fun onRequestCanceled(requestData: RequestData) {
        Logger2.debug(
                TAG, "[Loc-EX][debug] type:" + requestData.priority + " requestLocation canceled")
    }

    /**
     * Logs failure without the exception details; lastRequestTime stays set until isMeasuring
     * expires it.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun onRequestFailed(
            requestData: RequestData,
            exception: Exception,
    ) {
        Logger2.debug(
                TAG, "[Loc-EX][debug] type:" + requestData.priority + " requestLocation failure")
    }

    /**
     * Nothing here touches the location request or lastRequestTime.
     */
    private fun onTimeout(requestData: RequestData) {
        Logger2.debug(TAG, "[Loc-EX][debug] type:" + requestData.priority + " timeout")
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * The target is read from LocationDb at call time rather than taken from lastLocation. The
     * high-accuracy step therefore depends on distance from the stored location.
     */
    @Synchronized
    fun requestLocationUpdateWhenMoved(): Boolean {
        Logger2.debug(TAG, "[Loc-EX][start] requestLocationUpdateWhenMoved")
        return requestLastLocation(
                listOf(
                        RequestData(Priority.PRIORITY_BALANCED_POWER_ACCURACY),
                        DistanceRequestData(LocationDb.getLastLocation(context)),
                ))
    }

    /**
     * Lets callers end or fake a measurement. Any positive value less than 2 minutes old makes
     * isMeasuring block requests.
     */
    fun setLastRequestTime(lastRequestTime: Long) {
        this.lastRequestTime = lastRequestTime
    }

    /**
     * Creates the client only once, and only with fine location permission. Calling it again after
     * the permission is granted enables requests.
     */
    fun initClient() {
        if (client == null &&
                        ContextCompat.checkSelfPermission(
                                context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED) {
            client = LocationServices.getFusedLocationProviderClient(context)
        }
    }

    val isMeasuring: Boolean
        /**
         * 位置情報計測中かどうか
         * @return true 計測中
         * false 計測中ではない
         */
        get() {
            // Example: a measurement started at T reads true up to T+119999 ms. At T+120000 it
            // reads false and resets lastRequestTime to -1. A value of -1 or 0 always reads false.
            return if (lastRequestTime > 0 &&
                            System.currentTimeMillis() - lastRequestTime < measureTimeout) {
                true
            } else {
                lastRequestTime = -1
                false
            }
        }

    @Synchronized
    fun removeLocationUpdates() {
        // With no client it returns before resetting lastRequestTime.
        if (client == null) {
            return
        }
        if (callback != null) {
            Logger2.debug(TAG, "[Loc-EX][debug] removeCallback")
            client!!.removeLocationUpdates(callback!!)
            callback = null
        }
        lastRequestTime = -1
    }

    /**
     * 位置情報をリクエストする。
     * 動作しているかどうかチェックし、動作中でない場合は位置情報を取得する。
     */
    @Synchronized
    fun requestLocationUpdate(): Boolean {
        // Order: last known fix, then a balanced request, then a high-accuracy request for two
        // updates a minute apart.
        Logger2.debug(TAG, "[Loc-EX][start] requestLocationUpdate")
        return requestLastLocation(
                listOf(
                        RequestData(Priority.PRIORITY_BALANCED_POWER_ACCURACY),
                        RequestData(Priority.PRIORITY_HIGH_ACCURACY, 2, MINUTES.toMillis(1)),
                ))
    }

    /**
     * 位置情報をリクエストする。
     * isMeasuring のチェックは行わずに情報を取得する。
     */
    @Synchronized
    fun requestLocationUpdateForce(): Boolean {
        Logger2.debug(TAG, "[Loc-EX][start] requestLocationUpdateForce")
        // Skips both the last known location and the isMeasuring check, and replaces the current
        // callback. Returns false when the client does not exist.
        if (client == null) {
            return false
        }
        // requestUpdates always returns true, so the result only reports whether the client
        // existed. Any running request's callback is replaced.
        return requestUpdates(
                listOf(
                        RequestData(Priority.PRIORITY_BALANCED_POWER_ACCURACY),
                        RequestData(Priority.PRIORITY_HIGH_ACCURACY, 2, MINUTES.toMillis(1)),
                ))
    }

    /**
     * 最後に保管してある位置情報を取得する。
     */
    fun requestLocationUpdateLastKnown(): Boolean {
        Logger2.debug(TAG, "[Loc-EX][start] requestLocationUpdateLastKnown")
        // With a null fallback list, a rejected last known fix ends the measurement without a live
        // request.
        return requestLastLocation(null)
    }

    /**
     * 位置情報をリクエストする。
     * 動作最中かどうかを確認し、現在位置情報を取得していない場合にリクエストする。
     */
    @Synchronized
    fun requestLocationUpdateSingle(): Boolean {
        Logger2.debug(TAG, "[Loc-EX][start] requestLocationUpdate")
        // Skips the balanced step; a rejected last known fix goes straight to high accuracy.
        return requestLastLocation(
                listOf(RequestData(Priority.PRIORITY_HIGH_ACCURACY, 2, MINUTES.toMillis(1))),
        )
    }

    /**
     * 起動時に位置情報をリクエストする。
     */
    @Synchronized
    fun requestLocationUpdateOnStart() {
        Logger2.debug(TAG, "[Loc-EX][start] requestLocationUpdateOnStart")
        // The result is discarded, so the caller cannot tell whether the request was skipped.
        requestLastLocation(listOf(RequestData(Priority.PRIORITY_BALANCED_POWER_ACCURACY)))
    }

    /**
     * Limits shared by isMeasuring, the request expiry, isValid and DistanceRequestData: a 2
     * minute measuring window, a 300 m move threshold and a maximum fix age of 5 minutes.
     */
    companion object {
        private const val TAG = "LocationRequester2"

        /**
         * 計測許容時間。指定時間経過したら計測中ではないとみなす。
         */
        private val measureTimeout = MINUTES.toMillis(2)

        /**
         * 最後に取得した位置情報から更新を許容する移動差
         * 移動差以上の場合は位置情報を更新する。
         */
        private val minDistance = 300f

        /**
         * 有効とみなす位置情報の年齢
         */
        private val maxLocationAge = MINUTES.toMillis(5)
    }
}
