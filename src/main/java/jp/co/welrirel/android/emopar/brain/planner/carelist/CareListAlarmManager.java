/*
 * Schedules two repeating in-app broadcast alarms, the care-list alarm and the priority-down
 * alarm, through AlarmManager and passes each firing to the registered AlarmListener instances.
 * start registers one shared receiver for both actions and arms the first occurrence of each. On
 * delivery the receiver notifies the listeners and then re-arms the same action for the next day,
 * so each chain keeps going until stop cancels both alarms and unregisters the receiver. The armed
 * PendingIntents are held in fields, which lets setAlarm and cancelAlarm cancel the previous alarm
 * of an action before a new one is armed.
 */
package jp.co.welrirel.android.emopar.brain.planner.carelist;

import app.download2.TriggerTimes;

import app.util.DebugLog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

class CareListAlarmManager {
    private final Context context;
    /**
     * Listeners are notified in the order they were added; a listener added twice is called twice
     * per firing.
     */
    private ArrayList listeners;
    private AlarmManager alarmManager;
    /**
     * Null whenever no care-list alarm from this instance is pending; set in setAlarm, cleared on
     * firing and in cancelAlarm.
     */
    private PendingIntent alarmIntent;
    private PendingIntent prioDownIntent;

    interface AlarmListener {
        void onAlarm(String action, long scheduleTime);
    }

    private BroadcastReceiver alarmReceiver;

    /**
     * Any earlier alarm of the same action is cancelled first, so each action has at most one
     * pending alarm; an action other than the two known ones builds an intent but arms nothing.
     */
    private void setAlarm(String action, long scheduleTime) {
        cancelAlarm(action);
        if (DebugLog.isEnabled()) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
            DebugLog.debugLog("CareListAlarmManager", action + ":setAlarm(" + sdf.format(new Date(scheduleTime)) + ")");
        }

        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        // The scheduled time travels with the broadcast so the receiver can base the next
        // occurrence on it rather than on the delivery time, which keeps late deliveries from
        // shifting later runs.
        intent.putExtra("carelist_alarm_fire_time", scheduleTime);
        if (action.equals("jp.co.welrirel.android.emopar.planner.carelist.ACTION_ALARM_CARELIST_ALARM")) {
            // Request codes 0 and 1 keep the two PendingIntents distinct, and FLAG_UPDATE_CURRENT
            // replaces the fire-time extra of an existing one.
            alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.set(AlarmManager.RTC, scheduleTime, alarmIntent);
        } else if (action.equals("jp.co.welrirel.android.emopar.planner.carelist.ACTION_ALARM_CARELIST_PRIO_DOWN")) {
            prioDownIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.set(AlarmManager.RTC, scheduleTime, prioDownIntent);
        }
    }

    private long currentTime() {
        return System.currentTimeMillis();
    }

    CareListAlarmManager(Context context) {
        this.alarmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 marks a broadcast without the fire-time extra.
                long firetime = intent.getLongExtra("carelist_alarm_fire_time", -1L);
                long currentTime = CareListAlarmManager.this.currentTime();
                if (intent.getAction().equals("jp.co.welrirel.android.emopar.planner.carelist.ACTION_ALARM_CARELIST_ALARM")) {
                    // The one-shot alarm has fired, so the field is cleared before re-arming, and
                    // the cancelAlarm inside setAlarm has nothing to cancel.
                    CareListAlarmManager.this.alarmIntent = null;
                    // fall back to now when the fire time is missing or more than a day old
                    if (firetime == -1L || currentTime - firetime > 86400000L) {
                        firetime = currentTime;
                    }
                    Iterator listenerIterator = listeners.iterator();
                    while (listenerIterator.hasNext()) {
                        AlarmListener l = (AlarmListener) listenerIterator.next();
                        l.onAlarm("jp.co.welrirel.android.emopar.planner.carelist.ACTION_ALARM_CARELIST_ALARM", firetime);
                    }
                    // The next alarm is exactly one day after the scheduled time, e.g. scheduled
                    // 03:03 and delivered 03:10 gives 03:03 the next day; only a lag of more than
                    // a day resets the base to now.
                    CareListAlarmManager.this.setAlarm("jp.co.welrirel.android.emopar.planner.carelist.ACTION_ALARM_CARELIST_ALARM", firetime + 86400000L);
                } else if (intent.getAction().equals("jp.co.welrirel.android.emopar.planner.carelist.ACTION_ALARM_CARELIST_PRIO_DOWN")) {
                    CareListAlarmManager.this.prioDownIntent = null;
                    // Unlike the alarm branch this uses the absolute difference, so a fire time
                    // more than a day in the future is also replaced by now.
                    if (firetime == -1L || Math.abs(currentTime - firetime) > 86400000L) {
                        firetime = currentTime;
                    }
                    Iterator listenerIterator = listeners.iterator();
                    while (listenerIterator.hasNext()) {
                        AlarmListener l = (AlarmListener) listenerIterator.next();
                        l.onAlarm("jp.co.welrirel.android.emopar.planner.carelist.ACTION_ALARM_CARELIST_PRIO_DOWN", firetime);
                    }
                    // next run at 12:00 of the following day
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(firetime);
                    calendar.set(Calendar.HOUR_OF_DAY, 12);
                    calendar.set(Calendar.MINUTE, 0);
                    // Seconds and milliseconds of the fire time are kept, e.g. a first run at
                    // 15:42:10 re-arms for 12:00:10 the following day.
                    CareListAlarmManager.this.setAlarm("jp.co.welrirel.android.emopar.planner.carelist.ACTION_ALARM_CARELIST_PRIO_DOWN", calendar.getTimeInMillis() + 86400000L);

                }

            }
        };
        this.listeners = new ArrayList();
        this.context = context;
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    void start() {
        final String TAG = "CareListAlarmManager";
        long alarmSchedule = TriggerTimes.nextHourlyTrigger(0,3,3, TAG);
        context.registerReceiver(alarmReceiver, new IntentFilter("jp.co.welrirel.android.emopar.planner.carelist.ACTION_ALARM_CARELIST_ALARM"),Context.RECEIVER_NOT_EXPORTED);
        // The receiver is registered before the alarm is armed so a broadcast is never delivered
        // with no receiver listening.
        setAlarm("jp.co.welrirel.android.emopar.planner.carelist.ACTION_ALARM_CARELIST_ALARM", alarmSchedule);
        context.registerReceiver(alarmReceiver, new IntentFilter("jp.co.welrirel.android.emopar.planner.carelist.ACTION_ALARM_CARELIST_PRIO_DOWN"),Context.RECEIVER_NOT_EXPORTED);
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        // Before noon the first priority-down run is today at 12:00 (seconds are kept from now);
        // from noon on it is armed for the current time and fires right away, and its re-arm then
        // lands on 12:00 the next day.
        if (now.get(Calendar.HOUR_OF_DAY) < 12) {
            now.set(Calendar.HOUR_OF_DAY, 12);
            now.set(Calendar.MINUTE, 0);
            setAlarm("jp.co.welrirel.android.emopar.planner.carelist.ACTION_ALARM_CARELIST_PRIO_DOWN", now.getTimeInMillis());
        } else {
            setAlarm("jp.co.welrirel.android.emopar.planner.carelist.ACTION_ALARM_CARELIST_PRIO_DOWN", currentTime());
        }

    }

    void stop() {
        cancelAlarm("jp.co.welrirel.android.emopar.planner.carelist.ACTION_ALARM_CARELIST_ALARM");
        cancelAlarm("jp.co.welrirel.android.emopar.planner.carelist.ACTION_ALARM_CARELIST_PRIO_DOWN");
        // unregisterReceiver throws when the receiver is not registered, so stop must follow
        // start.
        context.unregisterReceiver(alarmReceiver);
    }

    /**
     * Only alarms armed by this instance can be cancelled; an unknown action does nothing.
     */
    private void cancelAlarm(String action) {
        if (action.equals("jp.co.welrirel.android.emopar.planner.carelist.ACTION_ALARM_CARELIST_ALARM")) {
            if (alarmIntent != null) {
                alarmManager.cancel(alarmIntent);
                alarmIntent = null;
            }
        } else if (action.equals("jp.co.welrirel.android.emopar.planner.carelist.ACTION_ALARM_CARELIST_PRIO_DOWN") && prioDownIntent != null) {
            alarmManager.cancel(prioDownIntent);
            prioDownIntent = null;
        }

    }

    void addListener(AlarmListener listener) {
        this.listeners.add(listener);
    }

    void removeListener(AlarmListener listener) {
        this.listeners.remove(listener);
    }
}
