/*
 * Polls a status value once a minute with a wakeup alarm and a receiver registered at start. It
 * dispatches one event when the status reads 0 or when five minutes have passed since start.
 * onCatcherStart registers the receiver, schedules the first alarm and records the start time.
 * Each broadcast then either dispatches or schedules exactly one more alarm, so alarms chain one
 * at a time. onCatcherStop cancels the stored alarm and unregisters the receiver.
 */
package jp.co.welrirel.android.environment.catcher.stopdetect

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.SystemClock
import app.device2.Logger2
import app.device2.VellaNixPowerManager
import app.util.AlarmScheduler
import app.util.EventLogger
import jp.co.welrirel.android.environment.catcher.AbstractCatcher
import java.util.concurrent.TimeUnit

class IntervalStopCatcher : AbstractCatcher() {

    private var pendingIntent: PendingIntent? = null
    val periodMillis: Long = TimeUnit.MINUTES.toMillis(1)
    val staleMillis: Long = TimeUnit.MINUTES.toMillis(5)

    private val alarmManagerLazy: Lazy<AlarmManager> = lazy {
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    }

    private var startTimeMillis: Long = -1L

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val status = getCurrentStatus()
            val logText = "[DEBUG]StatusDetectionPeriodic:" + statusToString(status)
            Logger2.debug("IntervalStopCatcher", logText)
            EventLogger.logMessage(logText)
            // 0 is STATUS_STOP
            val isStop = (status == 0)
            // This check uses the wall clock. With a start at T, any firing after T plus 5 minutes
            // dispatches even when the status is not 0.
            val isStale = (startTimeMillis + staleMillis) < System.currentTimeMillis()
            if (isStop || isStale) {
                dispatchEvent(getTag(), Bundle().apply {
                    putInt("Status", status)
                    // Receivers can tell a stop-driven dispatch (true) from a timeout-driven one
                    // (false). No alarm is scheduled after a dispatch, so polling ends here.
                    putBoolean("IntervalStopCatcherKeyStatus", isStop)
                })
            } else {
                scheduleAlarm(periodMillis)
            }
        }
    }

    override fun onCatcherStart(): Int {
        context.registerReceiver(receiver, IntentFilter("ActionIntervalStopAlarmTrigger"), Context.RECEIVER_NOT_EXPORTED)
        scheduleAlarm(periodMillis)
        startTimeMillis = System.currentTimeMillis()
        return super.onCatcherStart()
    }

    override fun onCatcherStop(): Int {
        cancelAlarm()
        context.unregisterReceiver(receiver)
        return super.onCatcherStop()
    }

    private fun getCurrentStatus(): Int {
        // A missing manager or setting yields 0, which the receiver treats as stop and so
        // dispatches at once.
        return VellaNixPowerManager.getInstance(context)
            ?.getSensorSettings(0)
            ?.value ?: 0
    }

    private val alarmManager: AlarmManager
        get() = alarmManagerLazy.value

    private fun scheduleAlarm(periodMillis: Long) {
        // The same action, request code 0 and package are used each time, so the stored intent
        // matches the one cancelAlarm cancels. The package limits delivery to this app's
        // not-exported receiver.
        pendingIntent = PendingIntent.getBroadcast(context, 0, Intent("ActionIntervalStopAlarmTrigger").setPackage(context.packageName), PendingIntent.FLAG_IMMUTABLE)
        AlarmScheduler.scheduleRtcWakeup(
            alarmManager,
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + periodMillis,
            pendingIntent
        )
    }

    /**
     * Used only to build the log text. Any value outside 0 to 4 prints as the text "null".
     */
    private fun statusToString(status: Int): String {
        return when (status) {
            0 -> "STATUS_STOP"
            1 -> "STATUS_WALK"
            2 -> "STATUS_RIDE"
            3 -> "STATUS_CAR"
            4 -> "STATUS_TRAIN"
            else -> "null"
        }
    }

    private fun cancelAlarm() {
        // Nothing is cancelled if no alarm was ever scheduled or it was already cancelled.
        pendingIntent?.let { alarmManager.cancel(it) }
        pendingIntent = null
    }

    companion object {
        @JvmStatic
        fun getTag(): String = "IntervalStop"
    }
}
