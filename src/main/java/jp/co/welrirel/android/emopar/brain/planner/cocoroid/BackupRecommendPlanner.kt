/*
 * Tracks how long it has been since the last backup and raises speech priority to MIDDLE on fixed
 * reminder days. On resume it registers two receivers: an alarm receiver, and a local receiver for
 * the backup-done broadcast. If the stored start time is non-negative, it schedules an alarm. Each
 * scheduling first queries OperatingTimeGadget for the no-backup day count, stores that count
 * under "NoBackupDays" and adjusts priority. Then it sets a one-shot alarm whose firing schedules
 * the next one, giving a daily chain at 17:00. onReset tears down both receivers before the base
 * reset.
 */
package jp.co.welrirel.android.emopar.brain.planner.cocoroid

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import app.db.OperatingTimeStore
import app.environment.listener.TimeListener
import app.model.OutputType
import app.model.SpeechPriority
import app.util.DebugLog
import jp.co.welrirel.android.emopar.gripsupporter.gadget.operation.OperatingTimeGadget
import jp.co.welrirel.android.emopar.planner.AbstractPlannerWithActiveTrigger
import app.format.FormatUtils
import settings.AppPreferences
import java.util.Calendar

class BackupRecommendPlanner : AbstractPlannerWithActiveTrigger(),
    TimeListener {

    /**
     * Resets the stored no-backup count to 0 when the backup-done action arrives locally. It is
     * null while unregistered.
     */
    private var backupDoneReceiver: BroadcastReceiver? = null
    private var alarmReceiver: BackupAlarmReceiver? = null
    /**
     * Loaded in onResume and updated by onTimeChanged. A negative value skips scheduling in
     * onResume and forces INVISIBLE in onTimeChanged.
     */
    private var startTime:Long = 0

    /**
     * Only computes the next 17:00:00.000 local time: today's if it is still ahead, otherwise
     * tomorrow's. Example: at 16:30 it returns today 17:00; at 17:05 it returns 17:00 the next
     * day.
     */
    private fun setAlarm(): Long {
        val calendar = Calendar.getInstance()
        val nowTime = calendar.timeInMillis

        calendar.set(Calendar.HOUR_OF_DAY, 17)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        val tmrTime = calendar.timeInMillis
        // The comparison is strict, so a time exactly equal to now stays on today.
        if (tmrTime < nowTime) calendar.add(Calendar.DATE, 1)
        return calendar.timeInMillis
    }

    private fun setNoBackupDays(day: Int) {
        AppPreferences.getInstance().putInt("NoBackupDays", day)
    }

    /**
     * Passes the third element of FormatUtils.dateDiff(startTime, now) to checkNoBackupDays. The
     * result arrives through the listener callback rather than a return value.
     */
    private fun queryNoBackupDays() {
        // データ保有日数
        val dateInfo = FormatUtils.dateDiff(startTime, System.currentTimeMillis())
        OperatingTimeGadget.checkNoBackupDays(appContext, dateInfo[2], object : OperatingTimeGadget.CheckNoBackupDaysListener {
            override fun onBackupDiff(noBackupDays: Int) {
                DebugLog.d(TAG, "noBackupDays:$noBackupDays")
                // A negative result is ignored, leaving both the stored count and the priority
                // untouched.
                if (noBackupDays >= 0) {
                    setNoBackupDays(noBackupDays)
                    // Only exact reminder days raise priority: 7 gives MIDDLE, while 8 leaves the
                    // current priority as it is.
                    if (noBackupDays in BACKUP_REMIND_DAY) {
                        setPriority(SpeechPriority.MIDDLE)
                    }
                    val shared = PreferenceManager.getDefaultSharedPreferences(appContext)
                    // クラウドにバックアップをオン
                    if (shared.getBoolean("preference_backup_to_cocoro_setting", false)) {
                        setPriority(SpeechPriority.INVISIBLE)
                    }
                }
                DebugLog.d(TAG, "priority:$priority")
            }
        })
    }

    override fun getAgentName(): String = "BackupRecommend"

    /**
     * Nulling backupDoneReceiver lets a later onResume register a fresh one without a duplicate
     * unregister.
     */
    override fun onReset() {
        if (alarmReceiver != null) {
            alarmReceiver!!.unregisterAlarmReceiver()
        }
        if (backupDoneReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(backupDoneReceiver!!)
            backupDoneReceiver = null
        }
        super.onReset()
    }

    /**
     * Stores the new start time without rescheduling. A negative time hides the planner
     * immediately.
     */
    override fun onTimeChanged(time: Long) {
        startTime = time
        if(time < 0)
        {
            setPriority(SpeechPriority.INVISIBLE)
        }
    }

    /**
     * Receivers are registered before any scheduling. Priority starts at INVISIBLE and may only be
     * raised when the count callback triggered by scheduleAlarm runs.
     */
    override fun onResume() {
        super.onResume()
        DebugLog.d(TAG, "onCreate()")
        alarmReceiver = BackupAlarmReceiver()
        alarmReceiver!!.registerAlarmReceerver()

        backupDoneReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                setNoBackupDays(0)
            }
        }
        LocalBroadcastManager.getInstance(appContext)
            .registerReceiver(backupDoneReceiver as BroadcastReceiver, IntentFilter("jp.co.welrirel.android.emopar.backup.backuphelper.ACTION_BACKUP_DONE"))
        setPriority(SpeechPriority.INVISIBLE)

        startTime = OperatingTimeStore.getStartTime(appContext)
        DebugLog.d(TAG, "startTime:$startTime")
        if(startTime >= 0) {
            alarmReceiver!!.scheduleAlarm()
        }
    }

    override fun onProgress(checkCount: Int) {
        super.onProgress(checkCount)
        // A checkCount of -1 forces INVISIBLE; other values keep whatever the base class set.
        if (checkCount == -1) {
            setPriority(SpeechPriority.INVISIBLE)
        }
    }

    override fun onMessage(outputType: OutputType?) {
        super.onMessage(outputType)
        // After output, the priority stays INVISIBLE until a later query lands on another reminder
        // day.
        setPriority(SpeechPriority.INVISIBLE)
    }

    /**
     * Inner class, so it uses the planner's appContext and queryNoBackupDays. It holds at most one
     * pending alarm.
     */
    inner class BackupAlarmReceiver: BroadcastReceiver() {
        private var pAlarm: PendingIntent? = null
        private val alarmManager: AlarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        fun cancelAlarm() {
            if (pAlarm != null) {
                alarmManager.cancel(pAlarm!!)
                pAlarm = null
            }
        }

        fun registerAlarmReceerver() {
            // Listens for ALARM_RING on the application context with RECEIVER_EXPORTED.
            appContext.registerReceiver(this, IntentFilter(ALARM_RING), Context.RECEIVER_EXPORTED)
        }

        /**
         * Cancels any previous alarm, refreshes the count and priority right away, then sets a
         * one-shot RTC alarm for the next 17:00. RTC alarms do not wake a sleeping device.
         */
        fun scheduleAlarm() {
            DebugLog.d(TAG, "set()")
            cancelAlarm()
            val alarmTime = setAlarm()
            queryNoBackupDays()

            if (alarmTime > 0) {
                val intent = Intent(ALARM_RING)
                // The same action and request code 0 make this PendingIntent match earlier ones,
                // so cancel and set act on the same alarm.
                val pendingAlarm = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE)
                alarmManager.set(AlarmManager.RTC, alarmTime, pendingAlarm)
                pAlarm = pendingAlarm
            }
        }

        fun unregisterAlarmReceiver() {
            cancelAlarm()
            appContext.unregisterReceiver(this)
        }

        /**
         * The alarm is one-shot, so clearing pAlarm and scheduling again continues the daily
         * chain. Each firing also re-queries the count.
         */
        override fun onReceive(context: Context, intent: Intent) {
            pAlarm = null
            scheduleAlarm()
        }
    }

    companion object {
        private const val TAG = "BackupRecommendPlanner"
        private const val ALARM_RING = "jp.co.welrirel.android.emopar.brain.planner.backuprecommendplanner.intent.action.alarm_ring"
        /**
         * Matched by exact membership in queryNoBackupDays.
         */
        private val BACKUP_REMIND_DAY = arrayOf(3, 7, 14, 30, 90, 180, 365)

    }
}
