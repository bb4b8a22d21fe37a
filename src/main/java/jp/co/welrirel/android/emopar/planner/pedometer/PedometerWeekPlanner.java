/*
 * Reports the week's best pedometer day once per weekend window while the pedometer setting is on.
 * onResume reads the setting and registers a local START/STOP receiver. When the setting is on, it
 * also registers a one-shot RTC alarm for Sunday 17:00 and a dispatcher listener, and each alarm
 * re-arms itself a week later. A report can start from the alarm, from flag index 1 inside the
 * Sunday 17:00 to Monday 01:59 window, or from a resume inside that window; each loads weekly
 * stats, drops weeks whose best day is under 4000 steps, saves the figures to AppPreferences and
 * raises priority to HIGH. After speaking, onMessage hides the agent and stores the day, which
 * hasSpokenThisWeek uses to block repeats through Monday.
 */
package jp.co.welrirel.android.emopar.planner.pedometer;

import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;

import app.db.HomesDao;
import app.db.PedometerDao;

import app.environment.listener.IndexedFlagListener;
import app.environment.listener.StartStopListener;

import app.util.DebugLog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import jp.co.welrirel.android.systemwrapper.EditionUtility;

import settings.AppPreferences;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * 歩数計週間報告スピーカー。<br>
 * 
 * 歩数計設定ＯＮ時　日曜17:00-月曜01:00の間、週の歩数が一番多かったことを報告する。<br>
 * 歩数計設定ＯＦＦ時　全てストップする。<br>
 */
public class PedometerWeekPlanner extends AbstractSpeechAgent implements StartStopListener, IndexedFlagListener {

    /**
     * Created anew in each onResume; it holds a registration and a pending alarm only while the
     * planner is enabled, so stopPlanner and onReset unregister it only when enabled is true.
     */
    private WeekAlarmReceiver alarmReceiver; // 週報告タイミング受信
    private WeekActionReceiver actionReceiver; // 歩数計ＯＮ／ＯＦＦ受信
    private Context context;
    /**
     * Tracks whether startPlanner has run without a matching stopPlanner; onResume first seeds it
     * from PedometerDao, and startPlanner then sets it again.
     */
    private boolean enabled = false;

    /**
     * 歩数計ＯＮでのリスナ登録、アラームセット<br>
     */
    private void startPlanner() {
        enabled = true;
        alarmReceiver.registerReceiver();
        // Registers for every dispatcher flag; onIndexedFlag filters these down to index 1.
        getDispatcher().registerListener(this, new Handler());
    }

    /**
     * 歩数計ＯＦＦでのリスナ削除、アラームキャンセル<br>
     */
    private void stopPlanner() {
        if (!enabled) {
            return;
        }
        enabled = false;
        alarmReceiver.unregisterReceiver();
        getDispatcher().unregisterListener(this);
        // Hiding the agent also drops any report that was raised to HIGH but not yet spoken.
        this.setPriority(SpeechPriority.INVISIBLE);
    }

    /**
     * 週報告、アラーム場合。<br>
     */
    class WeekAlarmReceiver extends BroadcastReceiver {

        private Context context;
        private AlarmManager alarmManager;
        private PendingIntent pendingIntent;

        public WeekAlarmReceiver(Context context) {
            this.context = context;
            this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            this.pendingIntent = null;
        }

        public void registerReceiver() {
            // Registering also schedules the first alarm, so turning the pedometer on arms the
            // next Sunday 17:00 report at once.
            context.registerReceiver(this, new IntentFilter("intent.action.emopar.alarm.pedometer.week"), Context.RECEIVER_EXPORTED);
            scheduleAlarm();
        }

        public void scheduleAlarm() {
            // Cancelling first keeps this receiver's pending alarm to at most one.
            this.cancelAlarm();

            long alarmTime = getNextWeekAlarmTime();
            if (alarmTime > 0) {
                Intent intent = new Intent("intent.action.emopar.alarm.pedometer.week");
                pendingIntent = PendingIntent.getBroadcast(getAppContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
                alarmManager.set(AlarmManager.RTC, alarmTime, pendingIntent);
            }
        }

        public void cancelAlarm() {
            if (pendingIntent == null) {
                return;
            }
            alarmManager.cancel(pendingIntent);
            pendingIntent = null;
        }

        public void unregisterReceiver() {
            this.cancelAlarm();

            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Like onIndexedFlag, this path checks hasSpokenThisWeek, but it does not check the
            // speaking window.
            PedometerWeekPlanner.this.showWeekSummary();

            // The alarm that just fired was one-shot, so its handle is dropped before
            // scheduleAlarm, whose cancelAlarm would otherwise cancel it; because this runs at or
            // after Sunday 17:00, the next alarm lands one week later.
            pendingIntent = null;

            scheduleAlarm();
        }

    }

    /**
     * 週報告、データの読み出し、せりふ実行<br>
     */
    private void showWeekSummary() {
        // Unlike onIndexedFlag, this path also needs HomesDao.isNearHomeWithFlag to pass;
        // otherwise the figures are neither saved nor reported.
        if (hasSpokenThisWeek(System.currentTimeMillis())) {
            // 既に発言済みの週のデータは報告しない。
            return;
        }
        float[] weekData = loadPedometerData();
        if (weekData != null && HomesDao.isNearHomeWithFlag(context)) {
            savePedometerData(weekData);
            this.setPriority(SpeechPriority.HIGH);
        }
    }

    /**
     * Moves to Sunday within the calendar's current week, then pushes a week ahead if that is
     * past. Example with a Sunday-first week: on Wednesday the set gives last Sunday 17:00, which
     * is past, so the result is the coming Sunday 17:00; on Sunday at 16:00 it stays today 17:00.
     */
    private long getNextWeekAlarmTime() {

        // 今週の日曜17:00、過ぎていれば翌週の日曜17:00に設定
        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();
        cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        cal.set(Calendar.HOUR_OF_DAY, 17);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (cal.getTimeInMillis() < now) {
            cal.add(Calendar.DATE, 7);
        }
        return cal.getTimeInMillis();
    }

    /**
     * 何もしない。<br>
     */
    @Override
    public void onStart() {
        // 必要なし
    }

    /**
     * 優先度を非表示にする。<br>
     */
    @Override
    public void onStop() {
        this.setPriority(SpeechPriority.INVISIBLE);
    }

    @Override
    public String getAgentName() {
        return "PedometerWeek";
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume builds the context and both receivers, so it must run before any start, stop,
        // alarm or flag callback uses them.
        context = this.getAppContext();

        alarmReceiver = new WeekAlarmReceiver(context);

        enabled = PedometerDao.isPedometerEnabled(context);

        actionReceiver = new WeekActionReceiver();
        actionReceiver.registerActions(context);

        if (this.enabled == true) {
            this.startPlanner();

            // 受信していない可能性もある日曜17時～月曜01時の間は、実行してみる
            Calendar cal = Calendar.getInstance();
            int week = cal.get(Calendar.DAY_OF_WEEK);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            // Covers a resume inside the report window when the alarm may not have been received.
            // hour <= 1 spans Monday 00:00 to 01:59, the same span as isInSpeakWindow.
            if ((week == Calendar.SUNDAY && hour >= 17) || (week == Calendar.MONDAY && hour <= 1)) {
                this.showWeekSummary();
            }

        } else {
            this.setPriority(SpeechPriority.INVISIBLE);
        }
    }

    @Override
    public void onReset() {
        if (this.enabled == true) {
            // Only an enabled planner holds the alarm receiver and the dispatcher listener, so
            // these are unregistered only in that case.
            alarmReceiver.unregisterReceiver();
            getDispatcher().unregisterListener(this);
        }
        // The action receiver is registered on every onResume regardless of the setting, so it is
        // always removed.
        actionReceiver.unregisterActions(this.getAppContext());
        super.onReset();
    }

    /**
     * メッセージ終了後の処理。<br>
     * 発言時刻更新し、優先度0、発言済み処理
     */
    @Override
    public void onMessage(OutputType outputType) {
        // The agent is hidden and the day stored before the base class handles the message, so a
        // later flag or alarm in the same window sees hasSpokenThisWeek as true.
        this.setPriority(SpeechPriority.INVISIBLE);
        // 発言済み処理
        saveSpokenTime();
        super.onMessage(outputType);
    }

    /**
     * 歩数計ＯＮＯＦＦを受け取り、アラーム／リスナの登録／削除<br>
     */
    private class WeekActionReceiver extends BroadcastReceiver {

        public void registerActions(Context context) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_START");
            filter.addAction("jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_STOP");

            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        public void unregisterActions(Context context) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any other action is ignored; the filter delivers only these two.
            if (action.equals("jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_START")) {
                startPlanner();
            } else if (action.equals("jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_STOP")) {
                stopPlanner();
            }
        }
    }

    /**
     * 週データの読み出し<br>
     * 
     * @return 週データ
     */
    private float[] loadPedometerData() {
        // The array layout, as logged and saved, is: 0 the best day's index, 1 its step count, 2
        // its distance, 3 the average steps and 4 the average difference.
        float[] report = PedometerDao.getWeeklyStats(context);
        if (report == null) {
            DebugLog.debugLog("PedometerWeekPlanner", "week pedometer data is null");
            return null;
        }
        // 最多歩数が4000歩未満の場合は報告しない。
        if (report[1] < 4000.0F) {
            DebugLog.debugLog("PedometerWeekPlanner", "week pedometer data is too small");
            return null;
        }
        DebugLog.debugLog("PedometerWeekPlanner", "day : " + report[0] + ", step : " + report[1] + ", distance : " + report[2] + ", ave : " + report[3] + ", diff : " + report[4]);
        return report;
    }

    /**
     * グラフデータをせりふ化するための情報を保存。<br>
     * 
     * @param report グラフデータ
     */
    private void savePedometerData(float[] report) {
        AppPreferences pref = AppPreferences.getInstance();
        // These keys hold the values the speech is built from; the day index is first turned into
        // a localized weekday name.
        pref.putString("PedometerPlanner_KEY_WEEK_MAX_DAY", getDayName((int) report[0]));
        pref.putFloat("PedometerPlanner_KEY_WEEK_MAX_STEP", report[1]);
        pref.putFloat("PedometerPlanner_KEY_WEEK_MAX_DISTANCE", report[2]);
        pref.putFloat("PedometerPlanner_KEY_WEEK_AVE_STEP", report[3]);
        pref.putFloat("PedometerPlanner_KEY_WEEK_AVE_STEP_DIFF", report[4]);
    }

    /**
     * 曜日のインデックス(0:日曜～6:土曜)から曜日名を取得する。<br>
     * 
     * @param day 曜日のインデックス
     * @return 曜日の文字列。
     */
    private String getDayName(int day) {
        Locale loc = Locale.JAPAN;
        // Oversea editions use Chinese when the device language is zh and English otherwise; all
        // other editions use Japanese.
        if (EditionUtility.isOverseaEdition(context)) {
            final String lang = Locale.getDefault().getLanguage();
            if (lang.equals("zh")) {
                loc = Locale.CHINA;
            } else {
                loc = Locale.ENGLISH;
            }
        }
        if (day < 0 || day > 6) {
            return "";
        }
        Calendar calendar = Calendar.getInstance();
        // 2016年5月1日は日曜
        calendar.set(2016, Calendar.MAY, day + 1);
        final SimpleDateFormat weekFormat = new SimpleDateFormat("EEEE", loc);
        return weekFormat.format(calendar.getTime());
    }

    /**
     * 発言日付を保存<br>
     */
    private void saveSpokenTime() {
        AppPreferences pref = AppPreferences.getInstance();
        Calendar cal = Calendar.getInstance();
        // Stored as local midnight so that hasSpokenThisWeek can compare today's or yesterday's
        // midnight by exact equality.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        pref.putLong("PedometerPlanner_KEY_WEEK_SPEAK_TIME", cal.getTimeInMillis());
    }

    /**
     * インデックス1のフラグがONになった時、報告時間帯かつ未発言なら週データを報告する。<br>
     */
    @Override
    public void onIndexedFlag(int index, boolean flag) {
        if (index != 1) {
            return;
        }
        if (flag == false) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();

        // Flag events outside the window are ignored even when no report has been made this week.
        if (isInSpeakWindow(currentTimeMillis) == false) {
            return;
        }

        if (hasSpokenThisWeek(currentTimeMillis)) {
            // 既に発言済みの週のデータは報告しない。
            DebugLog.debugLog("PedometerWeekPlanner", "Already spoken about week pedometer.");
            return;
        }
        // データを読み込む
        float[] pedoData = this.loadPedometerData();
        if (pedoData == null) {
            return;
        }
        this.savePedometerData(pedoData);
        this.setPriority(SpeechPriority.HIGH);
    }

    /**
     * Example: a report spoken Sunday at 20:00 is stored as Sunday 00:00. On Monday at 00:30,
     * today's midnight does not match, but stepping back one day gives Sunday 00:00, so the result
     * is true; on any other day, only today's match counts.
     */
    private boolean hasSpokenThisWeek(long now_time) {

        // 発言時間取得
        long pedom_week_speak_time = AppPreferences.getInstance().getLong("PedometerPlanner_KEY_WEEK_SPEAK_TIME");

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now_time);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // 当日、発言済かどうかを確認。
        if (cal.getTimeInMillis() == pedom_week_speak_time) {
            return true;
        }
        int week = cal.get(Calendar.DAY_OF_WEEK);
        if (week != Calendar.MONDAY) {
            return false;
        }
        // 月曜の場合、前日(日曜)の発言も確認
        cal.add(Calendar.DATE, -1);
        if (cal.getTimeInMillis() == pedom_week_speak_time) {
            return true;
        }
        return false;
    }

    /**
     * 現時点の時刻(指定時刻の時間帯でない場合false)をチェック。<br>
     */
    private boolean isInSpeakWindow(long now_time) {
        // 現時点の時刻(指定時刻の時間帯でない場合falseを返す)
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now_time);
        int week = cal.get(Calendar.DAY_OF_WEEK);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // The window is Sunday 17:00 to 23:59 and Monday 00:00 to 01:59; every other day returns
        // false.
        if (week == Calendar.SUNDAY) {
            if (hour >= 17 && hour <= 23) {
                return true;
            }
            return false;
        }
        if (week == Calendar.MONDAY) {
            if (hour >= 0 && hour <= 1) {
                return true;
            }
            return false;
        }
        return false;
    }
}
