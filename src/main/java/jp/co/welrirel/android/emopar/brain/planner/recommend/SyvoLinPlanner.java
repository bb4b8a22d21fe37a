/*
 * Offers feature-recommendation speech on a widening schedule of 1, 3, 7 and 14 days, then every
 * 30 days. When the alarm fires, the first recommender whose shouldShow is true is chosen: its
 * name is stored under KeySyvoLinId and priority is raised to HIGH with value 25. If none
 * qualifies, the alarm is simply re-armed. After output, onMessage marks that recommender shown,
 * advances the interval index, records the time and re-arms. onResume creates the alarm manager
 * and PendingIntent that every scheduling call uses; onReset unregisters the receiver and cancels
 * the alarm.
 */
package jp.co.welrirel.android.emopar.brain.planner.recommend;

import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;
import app.util.DebugLog;
import settings.AppPreferences;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

import syvolin.EmoMemoRecommendation;
import syvolin.FeatureRecommendation;
import syvolin.KikipaRecommendation;

/**
 * 機能紹介発声をスケジュールに沿って出すプランナ
 * 決められたスケジュールでの発声を上位プランナに要求するだけなので、
 * 出す内容は条件に応じて動的に変わる
 */
public class SyvoLinPlanner extends AbstractSpeechAgent {
    /**
     * Order decides precedence, because the receiver stops at the first recommender that
     * qualifies.
     */
    public static final FeatureRecommendation[] RECOMMENDERS = new FeatureRecommendation[]{
        new EmoMemoRecommendation(),
        new KikipaRecommendation()
    };
    /**
     * Indexed by KeySyvoLinInterval. Indices past the end are clamped to the last entry, so after
     * the fifth step the gap stays 30 days.
     */
    private static final int[] INTERVAL_DAYS = new int[]{1, 3, 7, 14, 30};
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.debugLog("SyvoLin", "alarm fired");
            /*
             * 発声可能な機能紹介を探す
             */
            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(getAppContext());
            String name = null;
            for (FeatureRecommendation recommender : RECOMMENDERS) {
                if (recommender.shouldShow(getAppContext(), pref)) {
                    name = recommender.getName();
                    break;
                }
            }

            // onMessage later matches this stored name, or null when none qualified, against
            // RECOMMENDERS.
            AppPreferences.getInstance().putString("KeySyvoLinId", name);

            if (name == null) {
                // 発声候補がない場合は次のアラームを設定する
                scheduleNextAlarm();
            } else {
                DebugLog.debugLog("SyvoLin", "priority high " + name);
                // No alarm is re-armed on this path; onMessage does it after the speech is output.
                setPriorityWithValue(SpeechPriority.HIGH, 25);
                // 発声が選択された場合は発声された時のコールバックで次のアラームを設定する。
            }
        }
    };

    private void scheduleNextAlarm() {
        // 前回発声日時からインターバル日数後にアラームをセットする
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(getAppContext());
        // Without a recorded date the interval counts from now, so a first run at index 0 fires
        // about one day later.
        long last = pref.getLong("KeySyvoLinLastDate", System.currentTimeMillis());
        int index = pref.getInt("KeySyvoLinInterval", 0);
        if (index >= INTERVAL_DAYS.length) {
            index = INTERVAL_DAYS.length - 1;
        }
        // 次回アラーム時刻
        long nextAt = last + INTERVAL_DAYS[index] * 86400000L;
        // 過去になってしまう場合は現在時刻から計算し直す
        if (nextAt <= System.currentTimeMillis()) {
            // For example, a last speech 10 days ago at index 2 (7 days) gives a past time, so the
            // alarm moves to now plus 7 days.
            nextAt = System.currentTimeMillis() + INTERVAL_DAYS[index] * 86400000L;
        }
        // Setting an alarm with the same PendingIntent replaces any earlier alarm for it instead
        // of adding a second one.
        alarmManager.set(AlarmManager.RTC, nextAt, pendingIntent);
        if (DebugLog.isEnabled()) {
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.getDefault());
            DebugLog.debugLog("SyvoLin", "set next alarm index " + index + ", " + sdf.format(new Date(nextAt)));
        }
    }

    @Override
    public String getAgentName() {
        return "SyvoLin";
    }

    @Override
    public void onResume() {
        super.onResume();

        alarmManager = (AlarmManager) getAppContext().getSystemService(Context.ALARM_SERVICE);
        pendingIntent = PendingIntent.getBroadcast(getAppContext(), 0,
                new Intent("jp.co.welrirel.android.emopar.intent.action.ACTION_ALARM_FEATURE_RECOMMEND"),
                PendingIntent.FLAG_IMMUTABLE);
        getAppContext().registerReceiver(alarmReceiver,
                new IntentFilter("jp.co.welrirel.android.emopar.intent.action.ACTION_ALARM_FEATURE_RECOMMEND"),
                Context.RECEIVER_EXPORTED);
        // 次のアラームを設定する
        scheduleNextAlarm();
    }

    @Override
    public void onReset() {
        getAppContext().unregisterReceiver(alarmReceiver);
        alarmManager.cancel(pendingIntent);
        super.onReset();
    }

    @Override
    public void onMessage(OutputType type) {
        super.onMessage(type);
        /*
         * 発声完了後の処理。前回発声日とインターバルを記録する。
         */
        AppPreferences preferences = AppPreferences.getInstance();
        String id = preferences.getString("KeySyvoLinId");
        DebugLog.debugLog("SyvoLin", "onSelected " + id);

        setPriority(SpeechPriority.INVISIBLE);

        // Runs for any output type. If the stored id matches no recommender, nothing is recorded,
        // and the alarm is re-armed from the unchanged date and index.
        for (FeatureRecommendation recommender : RECOMMENDERS) {
            if (!recommender.getName().equals(id)) {
                continue;
            }

            /*
             * 発声済みとして記録し、次回アラームをセットする。
             */
            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(getAppContext());

            // 発声済みとして記録する
            recommender.recordShown(getAppContext(), pref);

            // インターバルを一段階進める
            int count = pref.getInt("KeySyvoLinInterval", 0);
            // The index moves one step per spoken recommendation and stops at 4. For example,
            // going from 0 to 1 changes the next gap from 1 to 3 days.
            count++;
            if (count >= INTERVAL_DAYS.length) {
                count = INTERVAL_DAYS.length - 1;
            }

            DebugLog.debugLog("SyvoLin", "update interval index to " + count);
            pref.edit()
                    .putLong("KeySyvoLinLastDate", System.currentTimeMillis())
                    .putInt("KeySyvoLinInterval", count)
                    .apply();

            break;
        }

        // 次のアラームをセットする
        scheduleNextAlarm();
    }
}
