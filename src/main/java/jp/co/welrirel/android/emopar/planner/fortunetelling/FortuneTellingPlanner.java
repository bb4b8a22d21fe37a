/*
 * Publishes the user's zodiac sign and its daily ranking as a NameCount under
 * "FortuneTellingPlannerDataKey" and sets the agent to MIDDLE priority. This happens only when a
 * birthday is stored and a recent fortune exists. If no recent fortune exists, the agent is hidden
 * and needsRetry is set, so the next query result tries once more; onStop clears that flag. A
 * refresh runs on start, on a dialogue request, and on resume during the morning. An inner
 * MidnightAlarm receiver is registered and scheduled on resume; at each local midnight it hides
 * the agent and schedules the next midnight, and it is torn down on reset.
 */
package jp.co.welrirel.android.emopar.planner.fortunetelling;

import app.model.AbstractSpeechAgent;
import app.model.DialogueEvent;
import app.model.OutputType;
import app.model.SpeechPriority;
import app.model.UserProfile;

import app.model2.NameCount;

import app.db.ZodiacFortune;

import app.citycode.HabitExplorer;

import app.environment.listener.QueryResultListener;
import app.environment.listener.StartStopListener;

import settings.AppPreferences;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.Calendar;

public class FortuneTellingPlanner extends AbstractSpeechAgent implements QueryResultListener,
        StartStopListener {

    // Set when no fortune was available yet; retried on the next query result.
    private boolean needsRetry = false;

    /**
     * Publish the fortune for the given rank and apply the given priority.
     */
    private void showFortuneTelling(int ranking, SpeechPriority priority) {
        // Long.MIN_VALUE is the default returned when no birthday is stored, and in that case the
        // method returns without touching priority or stored data.
        long bd = UserProfile.getBirthday(getAppContext(), Long.MIN_VALUE);
        if (bd == Long.MIN_VALUE) {
            return;
        }

        String signName = ZodiacFortune.getZodiacSign(getAppContext(), bd);
        AppPreferences.getInstance().putObject("FortuneTellingPlannerDataKey", new NameCount(signName, ranking));
        // Only MIDDLE is set with the extra value 25; any other priority is set plainly.
        if (priority == SpeechPriority.MIDDLE) {
            setPriorityWithValue(priority, 25);
        } else {
            setPriority(priority);
        }
    }

    private void refreshFortuneTelling() {
        long bd = UserProfile.getBirthday(getAppContext(), Long.MIN_VALUE);
        if (bd == Long.MIN_VALUE) {
            return;
        }
        String signName = ZodiacFortune.getZodiacSign(getAppContext(), bd);
        if (signName == null) {
            setPriority(SpeechPriority.INVISIBLE);
            return;
        }
        // Without a recent fortune the agent hides and asks for a retry on the next query result.
        if (!ZodiacFortune.hasRecentFortune(getAppContext())) {
            setPriority(SpeechPriority.INVISIBLE);
            needsRetry = true;
        } else {
            int ranking = ZodiacFortune.getRanking(getAppContext(), bd);
            // A ranking outside 1 to 12 leaves both the priority and the stored data unchanged.
            if (ranking < 1 || ranking > 12) {
                return;
            }
            showFortuneTelling(ranking, SpeechPriority.MIDDLE);
        }
    }

    @Override
    public void onQueryResult(String dialogueId) {
        if (needsRetry) {
            // The flag is cleared first, so each miss causes one retry unless the refresh sets the
            // flag again.
            needsRetry = false;
            refreshFortuneTelling();
        }
    }

    @Override
    public void onStart() {
        refreshFortuneTelling();
    }

    @Override
    public String getAgentName() {
        return "FortuneTelling";
    }

    @Override
    public void onResume() {
        super.onResume();
        getDispatcher().registerListener(this, new Handler());
        // On resume the fortune is refreshed only in the morning; at other times the current
        // priority stays.
        if (HabitExplorer.isMorning(System.currentTimeMillis())) {
            refreshFortuneTelling();
        }
        // A new receiver is created and registered on each resume, and onReset unregisters it.
        midnightAlarm = new MidnightAlarm();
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
    public void onEvent(DialogueEvent e, String key) {
        if (e == DialogueEvent.DIALOGUE_REQUEST) {
            refreshFortuneTelling();
        }
    }

    @Override
    public void onStop() {
        needsRetry = false;
    }

    @Override
    public void onMessage(OutputType msg) {
        // After output the agent drops to BACKGROUND rather than hiding, so the fortune stays
        // available at low priority.
        setPriority(SpeechPriority.BACKGROUND);
    }

    class MidnightAlarm extends BroadcastReceiver {

        private AlarmManager alarmManager = null;
        private PendingIntent pendingIntent = null;

        public MidnightAlarm() {
            alarmManager = (AlarmManager) getAppContext().getSystemService(Context.ALARM_SERVICE);
        }

        /**
         * Example: called at 14:30 it truncates to 00:00:00.000 today, then adds one day to give
         * the coming midnight. Calendar.add carries over month and year ends.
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
            // A null intent means no alarm is pending, so there is nothing to cancel.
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
            IntentFilter filter = new IntentFilter("jp.co.welrirel.android.emopar.brain.planner.fortunetelling.ACTION_ALARM_MIDNIGHT");
            // The filter action matches the broadcast intent built in schedule, which is how the
            // alarm reaches onReceive.
            getAppContext().registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        }

        /**
         * Reserve alarm.
         */
        public void schedule() {
            // Cancelling first keeps at most one pending alarm from this receiver.
            cancelAlarm();
            long nextAlarm = computeNextMidnight();
            if (nextAlarm > 0) {
                Intent i = new Intent("jp.co.welrirel.android.emopar.brain.planner.fortunetelling.ACTION_ALARM_MIDNIGHT");
                pendingIntent = PendingIntent.getBroadcast(getAppContext(), 0, i, PendingIntent.FLAG_IMMUTABLE);
                // RTC uses wall-clock time and does not wake the device, so the broadcast may
                // arrive later than midnight if the device sleeps.
                alarmManager.set(AlarmManager.RTC, nextAlarm, pendingIntent);
            }
        }

        /**
         * Unregister BroadcastReceiver.
         */
        public void unregister() {
            cancelAlarm();
            getAppContext().unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("jp.co.welrirel.android.emopar.brain.planner.fortunetelling.ACTION_ALARM_MIDNIGHT")) {
                setPriority(SpeechPriority.INVISIBLE);
            }
            // The alarm has already fired, so the intent is dropped and schedule's cancel step
            // does nothing before the next midnight is set.
            pendingIntent = null;
            schedule();
        }
    }

    /**
     * Stays null until the first onResume, which is why onReset checks it.
     */
    private MidnightAlarm midnightAlarm;

}
