/*
 * Records weekday or holiday results per day, keyed by local midnight. On start, it trains
 * DayTypeExplorer from calendar rows, registers an exported receiver for the update action and
 * sets a one-shot RTC alarm for 00:05 the next day. Each alarm broadcast retrains and re-arms the
 * alarm for the following day. onStart stores predictions for today and tomorrow, and onStop
 * stores an observed type derived from habit data. Stop cancels the alarm, stops the sensor's
 * catchers and unregisters the receiver.
 */
package jp.co.welrirel.android.environment.catcher.daytype;

import app.db.DayTypeResultStore;
import app.db.HabitRepository;

import app.citycode.DayTypeExplorer;
import app.citycode.DayTypeRows;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Calendar;

import app.environment.listener.StartStopListener;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;
import jp.co.welrirel.android.environment.db.data.DayType;

public class DayTypeCatcher extends AbstractCatcher implements StartStopListener {

    @Override
    public void onStart(){
    	Calendar now = Calendar.getInstance();

        // Captured before truncation so that both stored rows share the real update time, not
        // midnight.
        long updateTime = now.getTimeInMillis();

    	// Truncating gives the day key; for example, 14:37 becomes 00:00:00.000 of the same day.
    	now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        DayTypeExplorer dayType = DayTypeExplorer.getInstance();

        DayType type = dayType.getTodayDayType(getContext());
        //本日のdayTypeStatus
        DayTypeResultStore.insertDayTypeResult(getContext(),now.getTimeInMillis(), updateTime, type.toString());

        type = dayType.getTomorrowDayType(getContext());

        //翌日のdayTypeStatus
        now.add(Calendar.DAY_OF_MONTH, 1);
        // Adding one day to the truncated calendar rolls over month and year boundaries; for
        // example, 31 December midnight becomes 1 January midnight.
        DayTypeResultStore.insertDayTypeResult(getContext(),now.getTimeInMillis(), updateTime, type.toString());
    }

    /**
     * enum- dayType Name
     */
    public static String getDayTypeName() {
        return "DayType";
  }

    /**
     * Set by initAlarmManager in onCatcherStart. Both scheduleMidnightUpdate and
     * cancelMidnightAlarm dereference it, so they need start to have run first.
     */
    private AlarmManager alarmManager;

    private BroadcastReceiver dayTypeReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("jp.co.welrirel.android.gripsupporter.modules.daytime.intent.action.update")) {
                refreshDayTypes();
                // alarmManager.set is one-shot, so each delivery must arm the next day's alarm
                // itself.
                scheduleMidnightUpdate();
            }
        }
    };

    private void initAlarmManager() {
        alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
    }

    private void refreshDayTypes() {
        ArrayList calList =
                DayTypeRows.buildCalendarRows(getContext());
        // An empty row list leaves the explorer's learned state unchanged.
        if (calList.isEmpty()) {
            return;
        }
        DayTypeExplorer dayTypeExplorer = DayTypeExplorer.getInstance();
        dayTypeExplorer.learn(calList);
    }

    private void scheduleMidnightUpdate() {
        Calendar rightNow = Calendar.getInstance();
        // For example, at 23:50 on the 10th, the trigger becomes 00:05 on the 11th. Seconds and
        // milliseconds are not cleared, so they carry over from the current time.
        rightNow.add(Calendar.DAY_OF_MONTH, 1);
        rightNow.set(Calendar.HOUR_OF_DAY, 0);
        rightNow.set(Calendar.MINUTE, 5);
        long trigger = rightNow.getTimeInMillis();
        int flags = PendingIntent.FLAG_IMMUTABLE;
        // The action, request code 0 and flags match cancelMidnightAlarm, so the cancel there
        // finds this same PendingIntent. RTC does not wake a sleeping device; the alarm is
        // delivered at the next wake.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0, new Intent("jp.co.welrirel.android.gripsupporter.modules.daytime.intent.action.update"), flags);
        alarmManager.set(AlarmManager.RTC, trigger, pendingIntent);
    }

    @Override
    public int onCatcherStart() {
        initAlarmManager();
        refreshDayTypes();
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.co.welrirel.android.gripsupporter.modules.daytime.intent.action.update");
        // With RECEIVER_EXPORTED, broadcasts with this action sent by other apps are also
        // delivered to the receiver.
        int receiverFlags = Context.RECEIVER_EXPORTED;
        getContext().registerReceiver(
                dayTypeReceiver, filter, receiverFlags);
        scheduleMidnightUpdate();
        getSensor().unregisterAll(this, new Handler());
        return 0;
    }

    @Override
    public int onCatcherStop() {
        // Cancels the pending alarm before unregistering, so no further update broadcast is
        // scheduled for the receiver being removed.
        cancelMidnightAlarm();
        getSensor().stopAllCatchers(this);
        getContext().unregisterReceiver(dayTypeReceiver);
        return 0;
    }

    private void cancelMidnightAlarm() {
        int flags = PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0, new Intent("jp.co.welrirel.android.gripsupporter.modules.daytime.intent.action.update"), flags);
        alarmManager.cancel(pendingIntent);
    }


    @Override
    public void onStop(){
    	Calendar now = Calendar.getInstance();
        long updateTime = now.getTimeInMillis();
        //5時以前の場合は前日を、それ以降は当日を対象とする
    	int iBound = 5; // 0-5時はregistering NG
    	// With a bound of 5, times from 00:00 through 05:59 map to the previous day. For example,
    	// 03:00 on the 12th targets midnight of the 11th, while 06:00 targets the 12th.
    	if ( now.get(Calendar.HOUR_OF_DAY) <= iBound) {
    		now.add(Calendar.DAY_OF_MONTH, -1);
    	}
    	now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        /**
         * 平日の判定.
         */
        String dayTypeStr = (HabitRepository.getLatestHabitTimeSince(getContext(), 6, System.currentTimeMillis()) != -1L)
        		? DayType.WEEKDAY.toString() : DayType.HOLIDAY.toString();
        // The day counts as WEEKDAY when getLatestHabitTimeSince, called with 6 and the current
        // time, returns anything but -1; otherwise it counts as HOLIDAY. Rows for the computed
        // midnight are updated with that type and updateTime.
        DayTypeResultStore.updateDayTypeResults(getContext(),now.getTimeInMillis(), dayTypeStr, updateTime);
    }
}
