/*
 * Shows ranked cinema entries fetched from CinemaDao with a limit of 5, one at a time.
 * rankedCinemas holds the list and currentIndex the entry on show, and updateDisplayedCinema
 * stores that entry in AppPreferences and sets priority from its rank and read state. Each
 * onMessage marks the shown entry read and advances or drops it, while start and refresh reload
 * from index 0. An alarm set for 20:00 hides the agent when it fires. The receiver is created in
 * onResume before the first reload, because a reload with no entry cancels its alarm.
 */
package jp.co.welrirel.android.emopar.planner.cinemaranking;

import app.model.AbstractSpeechAgent;
import app.model.DialogueEvent;
import app.model.OutputType;
import app.model.SpeechPriority;

import app.db.CinemaDao;

import app.environment.listener.RefreshListener;
import app.environment.listener.StartStopListener;

import app.device.DeviceCapabilities;

import settings.AppPreferences;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.Calendar;
import java.util.List;

import jp.co.welrirel.android.environment.db.data.CinemaData;

public class CinemaRankingPlanner extends AbstractSpeechAgent implements StartStopListener, RefreshListener {
    private AlarmReceiver alarmReceiver;
    private List rankedCinemas = null;
    private int currentIndex = 0;

    private void updateDisplayedCinema() {
        Calendar cal = Calendar.getInstance();
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        // Thursday matches neither branch, so the previous list, possibly still null, is kept.
        if (dow == Calendar.MONDAY || dow == Calendar.TUESDAY || dow == Calendar.WEDNESDAY) {
            rankedCinemas = CinemaDao.getCinemaList(getAppContext(), System.currentTimeMillis(), true, 5);
        } else if (dow == Calendar.FRIDAY || dow == Calendar.SATURDAY || dow == Calendar.SUNDAY) {
            rankedCinemas = CinemaDao.getCinemaList(getAppContext(), System.currentTimeMillis(), false, 5);
        }
        CinemaData current = null;
        if (rankedCinemas != null && rankedCinemas.size() > currentIndex) {
            current = (CinemaData) rankedCinemas.get(currentIndex);
        }
        // Stored even when null, so the stored entry is cleared when nothing is left.
        AppPreferences.getInstance().putObject("cinemaRankingDataKey", current);
        if (current != null) {
            if (CinemaDao.isRead(getAppContext(), current.getId())) {
                setPriority(SpeechPriority.BACKGROUND);
            } else if (current.getRank() == 1) {
                setPriorityWithValue(SpeechPriority.MIDDLE, 25);
            } else if (current.getRank() >= 2 && current.getRank() <= 5) {
                setPriority(SpeechPriority.LOW);
            }
        } else {
            setPriority(SpeechPriority.INVISIBLE);
            alarmReceiver.cancelAlarm();
        }
    }

    private void reloadCinemas() {
        // On devices without support, reloads are skipped on Thursdays, keeping the current index
        // and list.
        if (DeviceCapabilities.isSupported()) {
            currentIndex = 0;
            updateDisplayedCinema();
        } else {
            Calendar cal = Calendar.getInstance();
            if (cal.get(Calendar.DAY_OF_WEEK) != Calendar.THURSDAY) {
                currentIndex = 0;
                updateDisplayedCinema();
            }
        }
    }

    @Override
    public void onRefresh() {
        reloadCinemas();
    }

    @Override
    public void onStart() {
        reloadCinemas();
        alarmReceiver.scheduleAlarm();
    }

    @Override
    public void onStop() {
    }

    @Override
    public String getAgentName() {
        return "CinemaRanking";
    }

    @Override
    public void onResume() {
        super.onResume();
        alarmReceiver = new AlarmReceiver();
        alarmReceiver.register();
        alarmReceiver.scheduleAlarm();
        getDispatcher().registerListener(this, new Handler());
        reloadCinemas();
    }

    @Override
    public void onReset() {
        getDispatcher().unregisterListener(this);
        alarmReceiver.unregister();
        super.onReset();
    }

    @Override
    public void onEvent(DialogueEvent event, String extra) {
        if (event == DialogueEvent.DIALOGUE_REQUEST) {
            updateDisplayedCinema();
        }
    }

    @Override
    public void onProgress(int progress) {
        super.onProgress(progress);
        if (progress == -1) {
            setPriority(SpeechPriority.INVISIBLE);
            alarmReceiver.cancelAlarm();
        }
    }

    @Override
    public void onMessage(OutputType type) {
        super.onMessage(type);
        if (rankedCinemas == null) {
            setPriority(SpeechPriority.INVISIBLE);
            alarmReceiver.cancelAlarm();
            return;
        }
        // An index past the end wraps to 0; an empty list hides the agent instead.
        if (rankedCinemas.size() <= currentIndex) {
            if (rankedCinemas.size() <= 0) {
                setPriority(SpeechPriority.INVISIBLE);
                alarmReceiver.cancelAlarm();
                return;
            }
            currentIndex = 0;
        }
        CinemaData current = (CinemaData) rankedCinemas.get(currentIndex);
        CinemaDao.markRead(getAppContext(), current.getId());
        // An entry read twice is removed, which moves the next entry into the current index;
        // otherwise the index steps forward. Example: three entries at index 2 read once gives
        // index 3, which wraps to 0.
        if (CinemaDao.getReadCount(getAppContext(), current.getId()) >= 2) {
            rankedCinemas.remove(current);
        } else {
            currentIndex++;
        }
        if (currentIndex >= rankedCinemas.size()) {
            currentIndex = 0;
        }
        // On days other than Thursday this re-queries the list, so the removal and index apply to
        // the fresh result.
        updateDisplayedCinema();
    }

    class AlarmReceiver extends BroadcastReceiver {
        private AlarmManager alarmManager = (AlarmManager) getAppContext().getSystemService(Context.ALARM_SERVICE);
        private PendingIntent pendingIntent = null;

        public AlarmReceiver() {
        }

        public void cancelAlarm() {
            if (pendingIntent == null) {
                return;
            }
            alarmManager.cancel(pendingIntent);
            pendingIntent = null;
        }

        public void register() {
            // Listens for the same action the alarm broadcasts, so onReceive runs when it fires.
            getAppContext().registerReceiver(this, new IntentFilter("jp.co.welrirel.android.emopar.planner.cinemaranking.ACTION_ALARM_FIRED"), Context.RECEIVER_EXPORTED);
        }

        public void scheduleAlarm() {
            cancelAlarm();
            // Request code 0 with the same action matches the earlier PendingIntent each time.
            pendingIntent = PendingIntent.getBroadcast(
                    getAppContext(),
                    0,
                    new Intent("jp.co.welrirel.android.emopar.planner.cinemaranking.ACTION_ALARM_FIRED"),
                    PendingIntent.FLAG_IMMUTABLE);
            // Sets today's date at 20:00, keeping the current seconds; if that time has already
            // passed, AlarmManager triggers the alarm immediately.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 20);
            cal.set(Calendar.MINUTE, 0);
            alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), pendingIntent);
        }

        public void unregister() {
            cancelAlarm();
            getAppContext().unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The one-shot alarm has fired, so the intent is dropped first; the cancelAlarm call
            // after it then returns without action.
            pendingIntent = null;
            setPriority(SpeechPriority.INVISIBLE);
            alarmReceiver.cancelAlarm();
        }
    }
}
