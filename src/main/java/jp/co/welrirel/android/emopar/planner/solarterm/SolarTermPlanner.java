/*
 * Publishes the current seasonal term with a middle speech priority while a term is active, and
 * hides the agent otherwise. On start or resume it reads SeasonalCalendar.getCurrent(), stores the
 * term in AppPreferences under "SolarTermDataKey" and arms a one-shot alarm for the next midnight.
 * When no term is current, it goes invisible and cancels the alarm. The inner SolarTermAlarm both
 * schedules the alarm and receives its broadcast; it is created in onResume, so onStart, onMessage
 * and onReset use the instance made there. After the alarm fires or a message is output, the agent
 * stays hidden until the next start or resume evaluates the term again.
 */
package jp.co.welrirel.android.emopar.planner.solarterm;

import app.model.OutputType;
import app.model.SpeechPriority;

import app.model.AbstractSpeechAgent;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import app.seasons.SeasonalCalendar;
import app.seasons.SeasonalTerm;

import app.environment.listener.StartStopListener;

import settings.AppPreferences;

import java.util.Calendar;

/**
 * 二十四節気プランナー.
 */
public class SolarTermPlanner extends AbstractSpeechAgent implements StartStopListener {

    /**
     * Recreated and registered on every onResume and unregistered in onReset; holds the single
     * pending midnight alarm.
     */
    private SolarTermAlarm alarm;

    /**
     * コンストラクタ.
     */
    public SolarTermPlanner() {
        super();
    }

    @Override
    public void onStart() {
        // Same evaluation as in onResume, so a start re-checks the term without needing a resume.
        SeasonalTerm term = SeasonalCalendar.getCurrent();
        if (term != null) {
            AppPreferences.getInstance().putObject("SolarTermDataKey", term);
            setPriorityWithValue(SpeechPriority.MIDDLE, 25);
            alarm.scheduleAlarm();
        } else {
            setPriority(SpeechPriority.INVISIBLE);
            alarm.cancelAlarm();
        }
    }

    @Override
    public String getAgentName() {
        return "SolarTerm";
    }

    @Override
    public void onResume() {
        super.onResume();

        // アラーム設定.
        alarm = this.new SolarTermAlarm();
        // onReset unregisters only the instance held in the field at that time.
        alarm.register();

        SeasonalTerm term = SeasonalCalendar.getCurrent();
        if (term != null) {
            AppPreferences.getInstance().putObject("SolarTermDataKey", term);
            setPriorityWithValue(SpeechPriority.MIDDLE, 25);
            alarm.scheduleAlarm();
        } else {
            setPriority(SpeechPriority.INVISIBLE);
            alarm.cancelAlarm();
        }

        // Registered after the alarm is created and registered, so listener callbacks from here on
        // find it in place.
        getDispatcher().registerListener(this, new Handler());
    }

    @Override
    public void onReset() {
        getDispatcher().unregisterListener(this);

        // アラーム解除.
        alarm.unregister();

        super.onReset();
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onMessage(OutputType type) {
        // After output the agent hides and drops the midnight alarm; it stays invisible until
        // onStart or onResume evaluates the term again.
        setPriority(SpeechPriority.INVISIBLE);
        alarm.cancelAlarm();
    }

    /**
     * 二十四節気アラーム.
     */
    class SolarTermAlarm extends BroadcastReceiver {

        private AlarmManager alarmManager;
        private PendingIntent pendingIntent;

        /**
         * コンストラクタ.
         */
        public SolarTermAlarm() {
            alarmManager = (AlarmManager) getAppContext().getSystemService(Context.ALARM_SERVICE);
            pendingIntent = null;
        }

        /**
         * アラーム削除.
         */
        public void cancelAlarm() {
            // With nothing pending, calling cancel repeatedly or before any schedule does nothing.
            if (pendingIntent == null) {
                return;
            }

            alarmManager.cancel(pendingIntent);
            pendingIntent = null;
        }

        /**
         * レシーバー登録.
         */
        public void register() {
            getAppContext().registerReceiver(this, new IntentFilter(
                "jp.co.welrirel.android.emopar.gripsupporter.planner.solartermplanner.SolarTermGadget.intent.action.alarm_ring"),
                Context.RECEIVER_NOT_EXPORTED);
        }

        /**
         * アラーム設定.
         */
        public void scheduleAlarm() {
            // Only one alarm is kept: any earlier pending intent is cancelled before the new one
            // replaces it.
            cancelAlarm();

            Intent intent = new Intent(
                "jp.co.welrirel.android.emopar.gripsupporter.planner.solartermplanner.SolarTermGadget.intent.action.alarm_ring");
            // Limiting the intent to this package matches the non-exported receiver registration,
            // so the broadcast goes only to this app's receiver.
            intent.setPackage(getAppContext().getPackageName());
            pendingIntent = PendingIntent.getBroadcast(getAppContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
            Calendar calendar = Calendar.getInstance();

            // 翌日0時にアラームを設定する.
            calendar.add(Calendar.DATE, 1);
            // Only the date, hour and minute change, so seconds and milliseconds carry over from
            // now: at 21:14:37 the alarm is set for 00:00:37 the next day.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);

            // RTC uses wall-clock time and does not wake the device, so delivery may come later
            // than midnight while the device sleeps.
            alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
        }

        /**
         * レシーバー解除.
         */
        public void unregister() {
            cancelAlarm();
            getAppContext().unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The one-shot alarm has fired, so the stored intent is spent; when alarm refers to
            // this receiver, clearing it first makes the cancelAlarm below return early.
            pendingIntent = null;

            // アラーム発生時は非表示にしてアラームを解除しておく.
            setPriority(SpeechPriority.INVISIBLE);
            alarm.cancelAlarm();
        }

    }

}
