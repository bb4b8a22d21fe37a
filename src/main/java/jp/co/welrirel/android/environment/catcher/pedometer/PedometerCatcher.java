/*
 * Saves one pedometer history row per day, just before the configured reset hour. setAlarm
 * schedules a wake-up alarm broadcast to this package at nextResetTime. When the alarm fires, the
 * receiver saves the day's steps through the PedometerHistory provider and then schedules the next
 * day's alarm. Local start, stop and reset-time broadcasts set, cancel or move that alarm. Each
 * save also adds the steps to the running total, prunes rows older than 30 days and dispatches a
 * "Pedometer" event.
 */
package jp.co.welrirel.android.environment.catcher.pedometer;

import app.db.PedometerDao;

import app.device2.Logger2;

import app.util.AlarmScheduler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import java.util.Calendar;
import java.util.Date;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;
import jp.co.welrirel.android.environment.db.contact.Pedometer;
import jp.co.welrirel.android.environment.db.contact.PedometerHistory;
import jp.co.welrirel.android.environment.db.data.PedometerData;

public class PedometerCatcher extends AbstractCatcher {

    private static String tag = "PedometerCatcher";

    private PedometerUpdateReceiver receiver;

    /**
     * Cleared only when the settings probe throws NoClassDefFoundError and the DAO reports the
     * pedometer unavailable. It is never set back to true, and while it is false every override
     * returns 3.
     */
    private boolean available = true;

    /* リセット時刻 */
    private int resetTime = -1;
    /**
     * Trigger time in milliseconds of the currently scheduled alarm, or -1 when none is set;
     * saveStepData uses it to pick the data and the timestamp.
     */
    private long alarmTime = -1;
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;

    public static String getCatcherName() {
        return "Pedometer";
    }

    @Override
    public int onCatcherStart() {
        try {
            // The query only probes whether the pedometer settings are reachable; only
            // NoClassDefFoundError is caught, and other exceptions propagate.
            Cursor cursor = getContext().getContentResolver().query(Pedometer.SETTING_URI, null, null, null, null);
            if (cursor != null) {
                cursor.close();
            }
        } catch (NoClassDefFoundError error) {
            if(!PedometerDao.isPedometerAvailable(getContext())){
                available = false;
                return 3;
            }
        }
        initAlarmManager();
        // Because available is never reset, a start that follows one that marked it false still
        // returns 3 here, even if the probe now succeeds.
        if (!available) {
            return 3;
        }
        resetTime = PedometerDao.getResetHour(getContext());
        // A new receiver is made on every start and registers for both the alarm action and the
        // local control actions.
        receiver = new PedometerUpdateReceiver();
        receiver.register(getContext());
        // When the pedometer is disabled no alarm is set now; a later ACTION_START broadcast can
        // set it.
        if(PedometerDao.isPedometerEnabled(getContext())){
            setAlarm();
        }
        return 0;
    }

    @Override
    public int onCatcherStop() {
        // Returns early without unregistering or calling super, matching a start that never
        // registered a receiver.
        if (!available) {
            return 3;
        }

        if (receiver != null) {
            receiver.unregister(getContext());
        }
        cancelAlarm();
        super.onCatcherStop();
        return 0;
    }

    @Override
    public int getCatcherType() {
        if (!available) {
            return 3;
        }
        return 0;
    }

    private void initAlarmManager(){
        alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
    }

    private void setAlarm(){
        Intent intent = new Intent("jp.co.welrirel.android.environment.catcher.pedometer.UPDATE_PEDOMETER");
        intent.setPackage(getContext().getPackageName());
        // Request code 0 and an identical intent are used every time, so each call yields a
        // matching PendingIntent, which cancelAlarm later hands to AlarmManager.cancel.
        alarmIntent = PendingIntent.getBroadcast(getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

        Calendar calendar = Calendar.getInstance();
        alarmTime = nextResetTime(calendar.getTimeInMillis());
        /* alarm時間 - 5分 */
        Logger2.debug(tag, "setAlarm:" + alarmTime);
        AlarmScheduler.schedule(alarmManager, AlarmManager.RTC_WAKEUP, alarmTime, alarmIntent);
    }

    private void cancelAlarm(){
        if(alarmIntent!= null) {
            alarmManager.cancel(alarmIntent);
            alarmIntent = null;
        }
        alarmTime = -1;
    }

    private void resetAlarm(){
        cancelAlarm();
        setAlarm();
    }

    /**
     * Example: reset hour 0 at 10:00 gives today 00:00 minus 5 minutes, which is yesterday 23:55.
     * That is not after now, so one day is added and the result is today 23:55. With reset hour 6
     * at 05:50, the result is today 05:55 unchanged.
     */
    private long nextResetTime(long currentTime){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);
        calendar.set(Calendar.HOUR_OF_DAY, resetTime);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        /* 歩数更新時間は下記 */
        /* リセット時刻 - 5分 */
        calendar.add(Calendar.MINUTE, -1 * (5));
        /* 設定された時間が現在時刻をすぎている場合は、一日ずらす */
        while(calendar.getTimeInMillis() <= currentTime){
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        return calendar.getTimeInMillis();
    }

    private class PedometerUpdateReceiver extends BroadcastReceiver {

        public void register(Context context) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("jp.co.welrirel.android.environment.catcher.pedometer.UPDATE_PEDOMETER");
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);

            filter = new IntentFilter();
            filter.addAction("jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_START");
            filter.addAction("jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_STOP");
            filter.addAction("jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_RESETTIME_CHANGED");
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        public void unregister(Context context) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                case "jp.co.welrirel.android.environment.catcher.pedometer.UPDATE_PEDOMETER":
                    // Must run before resetAlarm, because cancelAlarm inside it sets alarmTime
                    // back to -1.
                    saveStepData(alarmTime);
                    resetAlarm();
                    break;
                case "jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_START":
                    setAlarm();
                    break;
                case "jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_STOP":
                    cancelAlarm();
                    break;
                case "jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_RESETTIME_CHANGED":
                    // A missing extra sets hour 0. The value is stored through the DAO so the next
                    // onCatcherStart reads it back, then the alarm is rescheduled for the new
                    // hour.
                    resetTime = intent.getIntExtra("ResetTimeInfo", 0);
                    PedometerDao.setResetHour(context, resetTime);
                    resetAlarm();
                    break;
                default:
                    break;
                }
            }
        }
    }

    private void saveStepData(long alarmTime) {
        ContentResolver resolver = getContext().getContentResolver();
        Uri uri = PedometerHistory.URI;

        PedometerData pedometerData = null;
        // Five minutes is 300000 ms. An alarm at 23:55 handled after 00:00 takes the previous
        // day's data, while one handled by 00:00 takes today's. With alarmTime -1 the test is
        // always true, so the previous day is used.
        if (System.currentTimeMillis() > alarmTime + 1000 * 60 * 5){
            // 大幅にalarmTimeを超えていた場合は前日の歩数データを登録する
            pedometerData = PedometerDao.getPedometerDataForDay(getContext(), 1);
        } else {
            pedometerData = PedometerDao.getTodayData(getContext());
        }
        // Without data nothing is inserted, no total is added, no rows are pruned and no event is
        // sent.
        if (pedometerData == null) {
            return;
        }

        long saveTime = alarmTime;
        // -1 means no alarm is recorded, so the current time is used instead.
        if (alarmTime < 0) {
            saveTime = System.currentTimeMillis();
        }
        Logger2.debug(tag, "saveTime:" + saveTime + " alarmTime:" + alarmTime + " step:" + pedometerData.getStep());
        // The stored TIMESTAMP is the DAO's reset date for saveTime, not saveTime itself.
        Date datetime = PedometerDao.getResetDate(getContext(), saveTime);
        ContentValues values = new ContentValues();
        values.put("TIMESTAMP", Long.valueOf(datetime.getTime()));// 日時
        values.put("STEP", Integer.valueOf(pedometerData.getStep()));// 歩数
        values.put("STEPTIME", Long.valueOf(pedometerData.getTimeMsec()));// 歩数計測時間（ミリ秒）
        values.put("STEPDISTANCE", Float.valueOf(pedometerData.getDistance()));// 歩行距離
        // 紛らわしいが、insertをそのまま呼んでDBのinsertを行う。
        resolver.insert(uri, values);

        PedometerDao.addTotalSteps(getContext(), pedometerData.getStep());

        //古いデータが存在した場合は削除する
        resolver.delete(uri, "TIMESTAMP < ?", new String[] { String.valueOf(System.currentTimeMillis() - 1000l * 60 * 60 * 24 * 30) });
        // Dispatched with a null bundle, after both the insert and the prune.
        dispatchEvent("Pedometer", null);
    }



}
