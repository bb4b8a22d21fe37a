/*
 * Keeps a news summary agent at HIGH priority with value 75 while resumed. The agent goes
 * INVISIBLE after output or a progress callback and comes back when a one-shot alarm or a local
 * "SCENARIO_UPDATED" broadcast arrives. After output, the alarm is set one hour ahead; after a
 * progress callback of any mode, it is set for the next six-hour boundary. Only one alarm
 * PendingIntent is tracked, and each scheduling cancels the previous one. onResume must run before
 * any scheduling, because mAlarmManager is lateinit.
 */
package jp.co.welrirel.android.emopar.brain.planner.news

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.model.AbstractSpeechAgent
import app.model.OutputType
import app.model.SpeechPriority
import app.util.DebugLog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class NewsSummaryPlanner : AbstractSpeechAgent() {
    private val alarmAction = "jp.co.welrirel.android.emopar.action.ACTION_ALARM_NEWS_SUMMARY"
    private lateinit var mAlarmManager: AlarmManager
    private var alarmIntent: PendingIntent? = null
    /**
     * Restores the same priority value of 75 that onResume sets, while summaryReceiver uses plain
     * setPriority.
     */
    private var alarmReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            DebugLog.debugLog(tag, "Alarm fired")
            setPriorityWithValue(SpeechPriority.HIGH, 75)
        }
    }
    private val summaryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            DebugLog.debugLog(tag, "onReceive")
            setPriority(SpeechPriority.HIGH)
        }
    }

    /**
     * Set during construction, before any receiver callback can read it.
     */
    private val tag = "NewsSummaryPlanner"

    /**
     * Shares the instance lock with scheduleAlarm, and clears alarmIntent so a repeated cancel
     * does nothing.
     */
    @Synchronized
    private fun cancelAlarm() {
        alarmIntent?.let { intent ->
            mAlarmManager.cancel(intent)
            alarmIntent = null
        }
    }

    @Synchronized
    private fun scheduleAlarm(targetTimeInMillis: Long) {
        cancelAlarm()
        DebugLog.debugLog(tag, "set next alarm : " + SimpleDateFormat("MM/dd HH:mm:ss", Locale.US).format(Date(targetTimeInMillis)))

        // Request code 0 with the same action describes the same broadcast every time;
        // alarmReceiver, registered for alarmAction in onResume, receives it.
        val intent = PendingIntent.getBroadcast(appContext, 0, Intent(alarmAction),  PendingIntent.FLAG_IMMUTABLE)
        // An RTC alarm uses wall-clock time and does not wake the device; it is delivered once the
        // device is awake.
        mAlarmManager.set(AlarmManager.RTC, targetTimeInMillis, intent)
        alarmIntent = intent
    }

    override fun getAgentName(): String {
        return "NewsSummary"
    }

    override fun onResume() {
        super.onResume()
        DebugLog.debugLog(tag, "onCreate")

        mAlarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        setPriorityWithValue(SpeechPriority.HIGH, 75)
        appContext.registerReceiver(alarmReceiver, IntentFilter(alarmAction), Context.RECEIVER_EXPORTED)
        LocalBroadcastManager.getInstance(appContext).registerReceiver(
            summaryReceiver,
            IntentFilter("jp.co.welrirel.android.emopa.action.SCENARIO_UPDATED")
        )
    }

    override fun onReset() {
        DebugLog.debugLog(tag, "onDestroy")

        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(summaryReceiver)
        appContext.unregisterReceiver(alarmReceiver)
        setPriority(SpeechPriority.INVISIBLE)
        super.onReset()
    }

    override fun onProgress(progressMode: Int) {
        DebugLog.debugLog(tag, "onOutputError:$progressMode")

        setPriority(SpeechPriority.INVISIBLE)
        // Retry at the next six-hour boundary (00:00, 06:00, 12:00, 18:00)
        scheduleAlarm(
            Calendar.getInstance().also {
                // Example: at 14:25, adding 6 hours gives 20:25, and 20 % 6 = 2 moves it to 20:00,
                // which is zeroed to 20:00. At 23:10, the steps give 05:10, then 00:10, then 00:00
                // the next day.
                it.add(Calendar.HOUR_OF_DAY, 6)
                it.add(Calendar.HOUR_OF_DAY, -(it.get(Calendar.HOUR_OF_DAY) % 6))
                it.set(Calendar.MINUTE, 0)
                it.set(Calendar.SECOND, 0)
                it.set(Calendar.MILLISECOND, 0)
            }.timeInMillis
        )
    }

    override fun onMessage(outputType: OutputType) {
        DebugLog.debugLog(tag, "onSelected")

        setPriority(SpeechPriority.INVISIBLE)
        // 3 600 000 ms is one hour after the output.
        scheduleAlarm(System.currentTimeMillis() + 3600000)
    }

    companion object
}
