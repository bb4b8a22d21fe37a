/*
 * Keeps the planner INVISIBLE except during a night window, when it raises priority to MIDDLE if
 * IconResolver reports a special icon. On resume it registers as a start/stop listener and creates
 * an alarm receiver that registers itself. Inside the night window it checks at once. Outside it,
 * it lowers priority and, when isMoonUp holds now, schedules a one-shot 18:00 alarm whose firing
 * runs the check. onStart schedules that alarm, onStop lowers priority and cancels it, and onReset
 * cancels, unregisters and releases everything. onMessage drops priority after output.
 */
package jp.co.welrirel.android.emopar.brain.planner.moonphase

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import app.citycode.HabitExplorer
import app.device.IconResolver
import app.environment.listener.StartStopListener
import app.model.AbstractSpeechAgent
import app.model.OutputType
import app.model.SpeechPriority
import app.util.DebugLog
import java.time.ZonedDateTime

/**
 * 月齢依存のスペシャルアイコンがある時に優先度を上げるプランナー。
 */
class MoonPhasePlanner : AbstractSpeechAgent(), StartStopListener {

    /**
     * Created in onResume and nulled in onReset. Constructing it registers a broadcast receiver,
     * so each instance needs exactly one unregisterAlarmReceiver.
     */
    private var alarmReceiver: MoonPhaseAlarmReceiver? = null

    override fun getAgentName(): String = "MoonPhase"

    override fun onResume() {
        super.onResume()
        dispatcher.registerListener(this, Handler(Looper.getMainLooper()))
        alarmReceiver = MoonPhaseAlarmReceiver()

        // Example: at 20:00 the check runs immediately. At 10:00 the priority becomes INVISIBLE,
        // and an 18:00 alarm is set only if isMoonUp is true for now.
        if (isNightWindow()) {
            checkSpecialMoonPhase()
        } else {
            lowerPriorityToInvisible()
            if (isMoonUp(null)) {
                alarmReceiver?.scheduleAlarm() // 夕方ごろにもう一度呼ぶ
            }
        }
    }

    /**
     * cancelAlarm is repeated inside unregisterAlarmReceiver. The second call does nothing because
     * pendingAlarm is already null.
     */
    override fun onReset() {
        // アラームの解除忘れに注意
        alarmReceiver?.cancelAlarm()
        alarmReceiver?.unregisterAlarmReceiver()
        alarmReceiver = null

        dispatcher.unregisterListener(this)
        super.onReset()
    }

    /** StartStopListener#onStart */
    override fun onStart() {
        DebugLog.d(AGENT_NAME, "activate")
        // scheduleAlarm returns early inside the night window, so a start during the night does
        // not itself trigger a check.
        alarmReceiver?.scheduleAlarm()
    }

    /** StartStopListener#onStop */
    override fun onStop() {
        DebugLog.d(AGENT_NAME, "deactivate")
        // アラームの解除忘れに注意
        lowerPriorityToInvisible()
        alarmReceiver?.cancelAlarm()
    }

    override fun onMessage(outputType: OutputType?) {
        DebugLog.d(AGENT_NAME, "selected")
        super.onMessage(outputType)
        lowerPriorityToInvisible()
    }

    /**
     * 月齢に依存するスペシャルアイコンがあるかどうかを確認して、
     * あるならば必要に応じてプランナーの優先度を高くする。
     * そうでない場合は、最低優先度に変更する。
     */
    private fun checkSpecialMoonPhase() {
        // Special Moonが無いものが入って来た時に優先度を落とす
        val icon = IconResolver().resolveSpecialIcon()
        if (icon == null) {
            DebugLog.d(AGENT_NAME, "not special moon phase")
            // スペシャルアイコンが無いなら優先度を落とす
            lowerPriorityToInvisible()
        } else {
            raisePriorityToMiddle()
        }
    }

    /** 優先度を上げる。現在の優先度が既に高い場合は変更しない。 */
    private fun raisePriorityToMiddle() {
        val newPriority = SpeechPriority.MIDDLE
        // Raises only when the current value is at most MIDDLE's value, including when it is
        // already MIDDLE; otherwise a higher priority is kept.
        if (priority.value <= newPriority.value) {
            DebugLog.d(AGENT_NAME, "set priority to MIDDLE")
            setPriorityWithValue(newPriority, 25)
        } else {
            DebugLog.d(AGENT_NAME, "priority unchanged")
        }
    }

    private fun lowerPriorityToInvisible() {
        DebugLog.d(AGENT_NAME, "set priority to INVISIBLE")
        setPriority(SpeechPriority.INVISIBLE)
    }

    /**
     * Registers itself for ACTION in init, so creation and unregisterAlarmReceiver must be paired.
     */
    private inner class MoonPhaseAlarmReceiver: BroadcastReceiver() {

        private var pendingAlarm: PendingIntent? = null
        private val alarmManager: AlarmManager =
            appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        init {
            appContext.registerReceiver(
                this, IntentFilter(ACTION),
                Context.RECEIVER_EXPORTED
            )
        }

        fun cancelAlarm() {
            pendingAlarm?.let { pendingIntent ->
                alarmManager.cancel(pendingIntent)
                pendingAlarm = null
            }
        }

        fun scheduleAlarm() {
            // 夜の時間帯に入っていればアラームは不要
            if (isNightWindow()) {
                return
            }

            cancelAlarm()

            val intent = Intent(ACTION)
            // The same action and request code 0 make this match any earlier PendingIntent,
            // letting cancelAlarm and set replace it.
            val pendingIntent = PendingIntent.getBroadcast(
                appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE
            )

            // Scheduling happens only outside the night window, where the hour is below 18, so
            // 18:00 today is still ahead. Example: at 01:00 with isMoonUp false, the alarm is set
            // for 18:00 the same day.
            val time = getEveningTime(ZonedDateTime.now())
            alarmManager.set(
                AlarmManager.RTC, time.toInstant().toEpochMilli(), pendingIntent
            )
            pendingAlarm = pendingIntent

            DebugLog.d(AGENT_NAME, "alarm set to $time")
        }

        fun unregisterAlarmReceiver() {
            cancelAlarm()
            appContext.unregisterReceiver(this)
        }

        override fun onReceive(context: Context?, intent: Intent) {
            DebugLog.d(AGENT_NAME, "alarm received")

            // The receiver is registered only for ACTION, so this guards against other intents
            // delivered directly.
            if (intent.action != ACTION) {
                return
            }

            // The alarm fires at 18:00, inside the night window. Nothing is rescheduled here; the
            // next alarm comes from onStart or onResume.
            checkSpecialMoonPhase()
        }

        private fun getEveningTime(time: ZonedDateTime) =
            ZonedDateTime.of(
                time.year, time.monthValue, time.dayOfMonth,
                18, 0, 0, 0, time.zone
            )
    }

    /**
     * The window covers 18:00 to 23:59 always, and 00:00 to 02:59 only when isMoonUp holds.
     * Example: 01:30 with isMoonUp false is outside the window.
     */
    private fun isNightWindow(): Boolean {
        val time = ZonedDateTime.now()

        // 18:00 or after
        return time.hour >= 18 ||
                (time.hour < 3 && isMoonUp(time))
    }

    /**
     * A null time means now; the result is whatever HabitExplorer.isDaytime returns for that
     * instant.
     */
    private fun isMoonUp(time: ZonedDateTime?): Boolean {
        val t = time ?: ZonedDateTime.now()
        return HabitExplorer.isDaytime(t.toInstant().toEpochMilli())
    }

    companion object {
        private const val AGENT_NAME = "MoonPhasePlanner"

        /**
         * Used both as the receiver's filter and as the alarm intent's action, which ties the
         * alarm to onReceive.
         */
        private const val ACTION =
            "jp.co.welrirel.android.emopar.brain.planner.moonphase.ACTION"
    }

}
