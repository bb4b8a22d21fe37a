/*
 * Raises a high speech priority for the special-day scenario at spaced-out times, driven by a
 * one-shot AlarmManager alarm. onResume shows the agent at once and registers two receivers. The
 * alarm broadcast sets HIGH with value 75, and a local scenario-update broadcast sets HIGH.
 * onProgress and onMessage hide the agent and arm the next alarm: onProgress at the next six-hour
 * boundary, onMessage one hour later. alarmManager is obtained in onResume, so scheduling uses the
 * manager set there.
 */
package jp.co.welrirel.android.emopar.planner.special;

import app.model.OutputType;
import app.model.SpeechPriority;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.DebugLog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.welrirel.android.emopar.planner.AbstractPlannerWithActiveTrigger;

/**
 * 記念日（おめあて）
 */
public class SpecialDayPlanner extends AbstractPlannerWithActiveTrigger {

    /**
     * Assigned in onResume and read by cancelAlarm and scheduleAlarm.
     */
    AlarmManager alarmManager;
    private PendingIntent pendingIntent;

    /**
     * シナリオ更新時のブロードキャストレシーバ
     */
    private final BroadcastReceiver scenarioUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setPriority(SpeechPriority.HIGH);
        }
    };

    /**
     * アラーム時のブロードキャストレシーバ
     */
    BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.debugLog("SpecialDayPlanner", "Alarm fired");
            setPriorityWithValue(SpeechPriority.HIGH, 75);
        }
    };

    /**
     * Synchronized together with scheduleAlarm, so the check, cancel and clear of pendingIntent do
     * not interleave with a new schedule.
     */
    private synchronized void cancelAlarm() {
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            pendingIntent = null;
        }
    }

    private synchronized void scheduleAlarm(long time) {
        // Cancelling first keeps at most one special-day alarm pending; each schedule replaces the
        // previous one.
        cancelAlarm();
        // アラームの起動時間を設定
        if (DebugLog.isEnabled()) {
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.US);
            DebugLog.debugLog("SpecialDayPlanner", "set next alarm : " + sdf.format(new Date(time)));
        }
        Intent intent = new Intent("jp.co.welrirel.android.emopar.action.ACTION_ALARM_SPECIAL_DAY");
        intent.setPackage(getAppContext().getPackageName());
        // Request code 0 with the same action and package gives an equal PendingIntent on each
        // call, so the stored reference matches the alarm set earlier.
        pendingIntent = PendingIntent.getBroadcast(getAppContext(), 0, intent,
            PendingIntent.FLAG_IMMUTABLE);
        alarmManager.set(AlarmManager.RTC, time, pendingIntent);
    }

    @Override
    public String getAgentName() {
        return "SpecialDay";
    }

    @Override
    public void onResume() {
        super.onResume();

        // アラームセット
        alarmManager = (AlarmManager) getAppContext().getSystemService(Context.ALARM_SERVICE);
        // The agent is shown right away on resume, before any alarm has fired.
        setPriorityWithValue(SpeechPriority.HIGH, 75);

        // 受信ブロードキャストを登録
        getAppContext().registerReceiver(
            alarmReceiver,
            new IntentFilter("jp.co.welrirel.android.emopar.action.ACTION_ALARM_SPECIAL_DAY"),
            Context.RECEIVER_NOT_EXPORTED
        );

        // シナリオ更新の受信を登録
        LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(
            scenarioUpdateReceiver,
            new IntentFilter("jp.co.welrirel.android.emopa.action.SCENARIO_UPDATED")
        );
        return;
    }

    @Override
    public void onReset() {
        // シナリオ更新の受信を解除
        LocalBroadcastManager.getInstance(getAppContext()).unregisterReceiver(scenarioUpdateReceiver);
        // ブロードキャストレシーバを解除
        getAppContext().unregisterReceiver(alarmReceiver);
        // The receivers are unregistered before hiding, so no broadcast delivered through them can
        // raise the priority after this point.
        setPriority(SpeechPriority.INVISIBLE);
        super.onReset();
    }

    @Override
    public void onProgress(int percentComplete) {
        // 状態をリセット
        setPriority(SpeechPriority.INVISIBLE);

        // 記念日はときどき実行（6時間間隔へシステム時刻切り上げ：00、06、12、18時）
        // アラームの起動時間を設定
        Calendar alarm = Calendar.getInstance();
        alarm.add(Calendar.HOUR_OF_DAY, 6);
        // Adding six hours and then subtracting the hour modulo 6 lands on the next boundary
        // strictly after now. At 14:25, adding six gives 20:25 and 20 % 6 = 2, so the result is
        // 18:25, zeroed below to 18:00. At exactly 12:00 the result is 18:00, and at 18:10 it is
        // 00:00 the next day.
        alarm.add(Calendar.HOUR_OF_DAY, -(alarm.get(Calendar.HOUR_OF_DAY) % 6));
        alarm.set(Calendar.MINUTE, 0);
        alarm.set(Calendar.SECOND, 0);
        alarm.set(Calendar.MILLISECOND, 0);
        scheduleAlarm(alarm.getTimeInMillis());
        return;
    }

    @Override
    public void onMessage(OutputType type) {
        // 状態をリセット
        setPriority(SpeechPriority.INVISIBLE);

        // 記念日はときどき実行（1時間後）
        long alarm = System.currentTimeMillis();
        // 3600000 ms is one hour from the current wall-clock time.
        scheduleAlarm(alarm + 3600000L);
    }

}
