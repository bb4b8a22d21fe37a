/*
 * Switches oscillation mode off for 30 minutes and then switches it back on. startSuspend marks
 * the state suspended, sends the disabled flag through LorroDorManager, and arms a one-shot exact
 * wake-up alarm whose broadcast is caught by a dynamically registered receiver. When the alarm
 * fires, the flag is cleared, the enabled state is sent, and both the alarm and the receiver are
 * torn down. The suspended flag is the only shared state and decides what each send reports.
 */
package app.speech2

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import app.device2.LorroDorManager
import app.util.AlarmScheduler
import app.util.EventLogger
import java.util.concurrent.TimeUnit

class PutdownSuspender(
    context: Context,
    private val envManager: LorroDorManager,
) {
    private val alarmReceiver: AlarmReceiver
    private var suspended: Boolean = false

    init {
        alarmReceiver = AlarmReceiver(context) { onAlarmReceived() }
        suspended = false
    }

    fun startSuspend() {
        // Calls made while already suspended are ignored, so an active 30-minute window is never
        // extended.
        if (this.suspended) return
        EventLogger.logMessage("[PutdownSuspend]startSuspend")
        this.suspended = true
        sendOscillationState()
        // Cancelling first clears any leftover alarm and unregisters the receiver, so
        // scheduleAlarm can register it again without a duplicate registration.
        alarmReceiver.cancelAlarm()
        alarmReceiver.scheduleAlarm()
    }

    /**
     * Callers can resend the current state at any time. It reports enabled exactly when not
     * suspended.
     */
    fun sendOscillationState() {
        sendOscillationMode(enabled = !suspended, client = "PutdownOscillationSuspender")
    }

    private fun onAlarmReceived() {
        EventLogger.logMessage("[PutdownSuspend]onAlarmReceived")
        this.suspended = false
        sendOscillationState()
        alarmReceiver.cancelAlarm()
    }

    private fun sendOscillationMode(enabled: Boolean, client: String) {
        val bundle = Bundle().apply {
            putBoolean("HandsetParamOscillationMode", enabled)
            putString("HandsetParamOscillationClient", client)
        }
        envManager.sendEvent(
            "PutDown",
            "PutdownOscillationSuspender",
            bundle,
        )
    }

    private class AlarmReceiver(
        private val context: Context,
        private val callback: () -> Unit,
    ) : BroadcastReceiver() {
        private val alarmManager: AlarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        private var pendingIntent: PendingIntent? = null

        /**
         * Unregistering a receiver that is not registered throws IllegalArgumentException, and
         * that exception is swallowed here. This lets cancelAlarm run whether or not scheduleAlarm
         * ran before it.
         */
        fun cancelAlarm() {
            pendingIntent?.let { intent ->
                alarmManager.cancel(intent)
                pendingIntent = null
            }
            try {
                context.unregisterReceiver(this)
            } catch (_: IllegalArgumentException) {
            }
        }

        fun scheduleAlarm() {
            val intent = PendingIntent.getBroadcast(
                context,
                0,
                Intent("jp.co.welrirel.android.emopar.action.OSCILLATION_SUSPEND_ALARM"),
                PendingIntent.FLAG_IMMUTABLE,
            )
            pendingIntent = intent
            AlarmScheduler.setExact(
                alarmManager,
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(30L),
                intent,
            )
            context.registerReceiver(
                this,
                IntentFilter("jp.co.welrirel.android.emopar.action.OSCILLATION_SUSPEND_ALARM"),
                Context.RECEIVER_EXPORTED,
            )
        }

        override fun onReceive(context: Context, intent: Intent) {
            callback()
        }
    }
}
