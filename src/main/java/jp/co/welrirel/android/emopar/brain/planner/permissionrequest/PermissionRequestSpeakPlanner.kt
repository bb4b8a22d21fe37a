/*
 * Reminds the user about missing permissions: while any runtime permission is denied or
 * NotificationAccessFragment.hasPlannerSetting returns true, the agent records when the loss was
 * first seen and raises itself to MIDDLE priority on days 1, 3, 7 and 14, then on every 30th day.
 * State is re-checked on resume, on a local permission-update broadcast, and on a daily 17:00
 * alarm that reschedules itself. The stored first-loss time is removed once everything is granted,
 * so the day count restarts at the next loss. onResume must run before onReset or updateState,
 * because permissionRequestAlarm is lateinit and is created there.
 */
package jp.co.welrirel.android.emopar.brain.planner.permissionrequest

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import app.device.RuntimePermissions
import app.format.FormatUtils
import app.model.AbstractSpeechAgent
import app.model.OutputType
import app.model.SpeechPriority
import app.permission.dialog.NotificationAccessFragment
import app.util.DebugLog
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import settings.AppPreferences
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 権限制限指摘プランナー
 */
class PermissionRequestSpeakPlanner : AbstractSpeechAgent() {
    private lateinit var permissionRequestAlarm: PermissionRequestAlarm
    override fun getAgentName(): String {
        return "PermissionRequestSpeak"
    }

    override fun onResume() {
        super.onResume()
        DebugLog.debugLog(TAG, "onCreate()")
        permissionRequestAlarm = PermissionRequestAlarm()
        // register also schedules the first 17:00 alarm, and updateState below cancels it again if
        // nothing is missing.
        permissionRequestAlarm.register()
        val filter = IntentFilter(ACTION_NOTIFY_PERMISSION_UPDATE)
        LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(permissionUpdateReceiver, filter)
        updateState()
    }

    override fun onReset() {
        permissionRequestAlarm.unregister()
        LocalBroadcastManager.getInstance(getAppContext()).unregisterReceiver(permissionUpdateReceiver)
        super.onReset()
    }

    /**
     * A progress value of -1 hides the agent; other values only go to the base class.
     */
    override fun onProgress(i: Int) {
        super.onProgress(i)
        if (i == -1) {
            setPriority(SpeechPriority.INVISIBLE)
        }
    }

    override fun onMessage(output: OutputType) {
        super.onMessage(output)
        setPriority(SpeechPriority.INVISIBLE)
    }

    /**
     * Receiver for its own alarm action; each ring re-checks state and schedules the next 17:00
     * trigger, so at most one alarm from this instance is pending.
     */
    inner class PermissionRequestAlarm() : BroadcastReceiver() {
        private val alarmManager: AlarmManager
        private var pendingIntent: PendingIntent? = null

        override fun onReceive(context: Context, intent: Intent) {
            DebugLog.debugLog(TAG, "PermissionRequestAlarm.onReceive()")
            // The alarm has already fired, so its handle is dropped and the cancel inside schedule
            // has nothing to cancel.
            pendingIntent = null
            updateState()
            schedule()
        }

        fun register() {
            val filter = IntentFilter(ALARM_RING)
            getAppContext().registerReceiver(this, filter, Context.RECEIVER_EXPORTED)
            schedule()
        }

        fun unregister() {
            cancel()
            getAppContext().unregisterReceiver(this)
        }

        fun schedule() {
            DebugLog.debugLog(TAG, "PermissionRequestAlarm.set()")
            cancel()
            val time = computeNextTriggerTime()
            if (time > 0) {
                val intent = Intent(ALARM_RING)
                val mode = PendingIntent.FLAG_IMMUTABLE
                // Request code 0 and the same action are used every time, so the stored
                // PendingIntent matches the one registered with AlarmManager.
                val pi = PendingIntent.getBroadcast(getAppContext(), 0, intent, mode)
                val sdf = SimpleDateFormat("y/MM/dd HH:mm:ss", Locale.getDefault())
                DebugLog.debugLog(TAG, "PermissionRequestAlarm.set() ${sdf.format(time)} $time")
                // RTC does not wake the device; a trigger that passes while it sleeps is delivered
                // when it next wakes.
                alarmManager.set(AlarmManager.RTC, time, pi)
                pendingIntent = pi
            }
        }

        /**
         * Cancels only an alarm this instance scheduled; with no stored PendingIntent it does
         * nothing.
         */
        fun cancel() {
            DebugLog.debugLog(TAG, "PermissionRequestAlarm.cancel()")
            pendingIntent?.let {
                alarmManager.cancel(it)
                pendingIntent = null
            }
        }

        init {
            alarmManager = getAppContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager
        }
    }

    /**
     * Any broadcast with the update action triggers a full re-check; the intent's contents are not
     * read.
     */
    private val permissionUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateState()
        }
    }

    companion object {
        private const val TAG = "PermissionRequestSpeakPlanner"
        private const val KEY_LOST_TIME = "preference_permission_lost_day"
        private const val KEY_LOST_DAYS = "PermissionLostDays"
        private const val ACTION_NOTIFY_PERMISSION_UPDATE = "jp.co.welrirel.android.emopar.action.notify_permission_update"
        private const val ALARM_RING = "jp.co.welrirel.android.emopar.brain.planner.permissionrequestspeak.intent.action.alarm_ring"

        /**
         * After these days, every multiple of 30 also speaks.
         */
        private val reminderDays = arrayOf(1, 3, 7, 14) //日数(指定日数で発声)
    }

    /**
     * Example: at 09:30 it returns today at 17:00; at 18:00 the 17:00 value is earlier than now,
     * so one day is added. At exactly 17:00:00.000 the two are equal and today is kept.
     */
    private fun computeNextTriggerTime(): Long {
        val now = Calendar.getInstance()
        val triggerTime = now.timeInMillis
        now[Calendar.HOUR_OF_DAY] = 17
        now[Calendar.MINUTE] = 0
        now[Calendar.SECOND] = 0
        now[Calendar.MILLISECOND] = 0
        // 既に定刻を過ぎていたら定刻の次の日に
        if (now.timeInMillis < triggerTime) {
            now.add(Calendar.DATE, 1)
        }
        return now.timeInMillis
    }

    private fun updateState() {
        val pref = PreferenceManager.getDefaultSharedPreferences(getAppContext())
        if (allPermissionsGranted()) {
            DebugLog.debugLog(TAG, "updateState All permission granted")
            setPriority(SpeechPriority.INVISIBLE)
            // After this cancel no daily alarm runs until the next onResume schedules one, though
            // update broadcasts still re-check state.
            permissionRequestAlarm.cancel()
            pref.edit().remove(KEY_LOST_TIME).apply()
        } else {
            val current = System.currentTimeMillis()
            // The first check that finds something missing stores the current time, and later
            // checks reuse it, so days count from that first detection.
            val lost: Long = if (!pref.contains(KEY_LOST_TIME)) {
                pref.edit().putLong(KEY_LOST_TIME, current).apply()
                current
            } else {
                pref.getLong(KEY_LOST_TIME, -1)
            }
            // The same days value is published under KEY_LOST_DAYS before the speak check, whether
            // or not it speaks.
            val days = FormatUtils.dateDiff(lost, current)[2] - 1 //差分を取る
            DebugLog.debugLog(TAG, "updateState lost:$lost current:$current days:$days")
            AppPreferences.getInstance().putInt(KEY_LOST_DAYS, days)
            // Example: 7 speaks, 20 does not, and 60 does because it is at least 30 and 60 % 30 ==
            // 0; a negative value never speaks.
            val speakable = days in reminderDays || (days >= 30 && days % 30 == 0)
            // Days that cannot speak leave the priority as it is; onMessage, onProgress(-1) or a
            // fully granted state are what hide the agent.
            if (speakable) {
                DebugLog.debugLog(TAG, "setPriority MIDDLE")
                setPriority(SpeechPriority.MIDDLE)
            }
        }
    }

    @SuppressLint("InlinedApi")
    private fun allPermissionsGranted(): Boolean {
        // The first denied runtime permission returns false at once; when all are granted, the
        // result still depends on the notification-access check.
        val permissions: Array<String> = RuntimePermissions.getAllPermissionArray(getAppContext())
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(getAppContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        // hasPlannerSetting returning true counts as not granted.
        return !NotificationAccessFragment.hasPlannerSetting(getAppContext().applicationContext)
    }

}
