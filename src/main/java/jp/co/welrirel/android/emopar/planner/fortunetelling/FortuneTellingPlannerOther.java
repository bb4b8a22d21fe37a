/*
 * Drives a horoscope agent that, unlike FortuneTellingPlanner, looks only at whether a recent
 * fortune exists. It needs no birthday and stores no ranking, and it sets MIDDLE without an extra
 * value. It refreshes on start and on a morning resume, drops to BACKGROUND after output, and has
 * no retry: onQueryResult and onStop do nothing. An OtherMidnightAlarm receiver, registered and
 * scheduled on resume and removed on reset, hides the agent at each local midnight and then
 * schedules the next one. It uses its own broadcast action, so its alarm and
 * FortuneTellingPlanner's alarm do not reach each other's receivers.
 */
package jp.co.welrirel.android.emopar.planner.fortunetelling;

import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;

import app.db.ZodiacFortune;

import app.citycode.HabitExplorer;

import app.environment.listener.QueryResultListener;
import app.environment.listener.StartStopListener;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.Calendar;

/**
 * An agent for morning horoscope (other mode).
 */
public class FortuneTellingPlannerOther extends AbstractSpeechAgent implements QueryResultListener,
        StartStopListener {

    /**
     * Query results are ignored because this agent keeps no retry state.
     */
    @Override
    public void onQueryResult(String dialogueId) {
    }

    /**
     * Show the horoscope only when a recent fortune is available.
     */
    private void refreshFortuneTelling() {
        // The horoscope is visible only when a recent fortune exists, and it is hidden otherwise.
        if (!ZodiacFortune.hasRecentFortune(getAppContext())) {
            setPriority(SpeechPriority.INVISIBLE);
        } else {
            setPriority(SpeechPriority.MIDDLE);
        }
    }

    @Override
    public void onStart() {
        refreshFortuneTelling();
    }

    @Override
    public String getAgentName() {
        return "FortuneTellingOther";
    }

    @Override
    public void onResume() {
        super.onResume();
        getDispatcher().registerListener(this, new Handler());
        // On resume the state is refreshed only in the morning; otherwise the previous priority is
        // kept.
        if (HabitExplorer.isMorning(System.currentTimeMillis())) {
            refreshFortuneTelling();
        }
        // A fresh receiver is registered on each resume and unregistered in onReset.
        midnightAlarm = new OtherMidnightAlarm();
        midnightAlarm.register();
        midnightAlarm.schedule();
    }

    @Override
    public void onReset() {
        getDispatcher().unregisterListener(this);
        if (midnightAlarm != null) {
            midnightAlarm.unregister();
        }
        super.onReset();
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onMessage(OutputType msg) {
        setPriority(SpeechPriority.BACKGROUND);
    }

    class OtherMidnightAlarm extends BroadcastReceiver {

        private AlarmManager alarmManager = null;
        private PendingIntent pendingIntent = null;

        public OtherMidnightAlarm() {
            alarmManager = (AlarmManager) getAppContext().getSystemService(Context.ALARM_SERVICE);
        }

        /**
         * Example: at 09:15 the time is truncated to today's 00:00:00.000 and one day is added,
         * giving the next midnight.
         */
        private long computeNextMidnight() {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.DATE, 1);
            return cal.getTimeInMillis();
        }

        /**
         * Cancel alarm.
         */
        public void cancelAlarm() {
            // A null intent means nothing is scheduled, so the method returns early.
            if (pendingIntent == null) {
                return;
            }
            alarmManager.cancel(pendingIntent);
            pendingIntent = null;
        }

        /**
         * Register BroadcastReceiver.
         */
        public void register() {
            IntentFilter filter = new IntentFilter("jp.co.welrirel.android.emopar.brain.planner.fortunetellingother.ACTION_ALARM_MIDNIGHT");
            // The action string must match the intent built in schedule for the broadcast to reach
            // this receiver.
            getAppContext().registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        }

        /**
         * Reserve alarm.
         */
        public void schedule() {
            // Cancelling before creating a new intent keeps only one pending alarm.
            cancelAlarm();
            long nextAlarm = computeNextMidnight();
            if (nextAlarm > 0) {
                Intent i = new Intent("jp.co.welrirel.android.emopar.brain.planner.fortunetellingother.ACTION_ALARM_MIDNIGHT");
                pendingIntent = PendingIntent.getBroadcast(getAppContext(), 0, i, PendingIntent.FLAG_IMMUTABLE);
                // RTC is wall-clock based and does not wake the device, so delivery can be late
                // while the device is asleep.
                alarmManager.set(AlarmManager.RTC, nextAlarm, pendingIntent);
            }
        }

        /**
         * Unregister BroadcastReceiver.
         */
        public void unregister() {
            cancelAlarm();
            // The pending alarm is cancelled before the receiver goes away.
            getAppContext().unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("jp.co.welrirel.android.emopar.brain.planner.fortunetellingother.ACTION_ALARM_MIDNIGHT")) {
                setPriority(SpeechPriority.INVISIBLE);
            }
            // The alarm that just fired is forgotten, and the next midnight is booked.
            pendingIntent = null;
            schedule();
        }
    }

    /**
     * Stays null until onResume creates it, which is why onReset checks it.
     */
    private OtherMidnightAlarm midnightAlarm;
}
