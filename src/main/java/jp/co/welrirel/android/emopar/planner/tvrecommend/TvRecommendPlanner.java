/*
 * Chooses a TV program from ProgramStore's programs in the next 24 hours, writes its details under
 * TvRecommendPlanner_* keys in AppPreferences, and drives speech priority through two AlarmManager
 * alarms. The recommend alarm leads to scheduleRecommendation, which holds a partial wake lock
 * while findNextProgram runs on the handler. The active-trigger alarm raises priority to HIGH when
 * the program's start is 15 minutes away. onResume must run first: it creates recommendedIds,
 * handler and alarmManager, and registers both receivers, which onReset cancels and unregisters.
 * onMessage records the read time, hides the planner and searches again. onNamedBundle, from
 * either registered type, forgets past recommendations and searches again.
 */
package jp.co.welrirel.android.emopar.planner.tvrecommend;

import app.model.SpeechPriority;
import app.model.OutputType;

import app.db.TvAreaHelper;

import app.environment.listener.NamedBundleListener;

import app.tv.ProgramStore;

import app.util.TimeoutConfig;
import app.util.DebugLog;

import app.citycode.DayTypeExplorer;

import app.alarm.AlarmWindow;
import app.alarm.AlarmComparator;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.emopar.planner.AbstractPlannerWithActiveTrigger;

import settings.AppPreferences;

/**
 * TV 番組おすすめ発話プランナー。
 *
 * <p>Preferences: 選んだ番組の情報を {@code TvRecommendPlanner_KEY_*} 系のキーに保存する。
 */
public class TvRecommendPlanner extends AbstractPlannerWithActiveTrigger
        implements NamedBundleListener {

    /**
     * Fifteen minutes, 900,000 ms: the lead time before program start that switches priority from
     * MIDDLE to HIGH.
     */
    private static final long REMINDER_WINDOW = TimeUnit.MINUTES.toMillis(15L);

    /**
     * Each PendingIntent is non-null only while its alarm is pending; receivers null it on firing
     * so a later cancel does not touch a spent intent.
     */
    private PendingIntent activeTriggerIntent;
    private PendingIntent recommendAlarmIntent;
    private AlarmManager alarmManager;
    private Handler handler;
    /**
     * Keys of programs already chosen since the last onResume or onNamedBundle; findNextProgram
     * skips any key found here.
     */
    private List recommendedIds;
    /**
     * Starts at 0, so the two-hour gate for programs without a keyword passes until the first
     * onMessage.
     */
    private long lastRecommendTime = 0;

    // =========================================================================
    // AlarmManager 用レシーバー
    // =========================================================================

    private BroadcastReceiver recommendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.debugLog("TvRecommendPlanner", "alarm fired");
            recommendAlarmIntent = null;
            scheduleRecommendation();
        }
    };

    private BroadcastReceiver activeTriggerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.debugLog("TvRecommendPlanner", "activeTrigger alarm fired");
            activeTriggerIntent = null;
            // Re-evaluates only while priority is still MIDDLE or above, using the start time
            // saved by findNextProgram.
            if (getPriority().getValue() >= SpeechPriority.MIDDLE.getValue()) {
                long startTime = AppPreferences.getInstance().getLong("TvRecommendPlanner_KEY_PROGRAM_START_TIME");
                updatePlannerSchedule(startTime);
            }
        }
    };

    private void scheduleRecommendation() {
        PowerManager pm = (PowerManager) getAppContext().getSystemService(Context.POWER_SERVICE);
        // The wake lock has a timeout of TimeoutConfig.WAKE_LOCK_TIMEOUT and is released by
        // recommendAndRelease once findNextProgram returns on the handler thread.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TvRecommendPlanner");
        wakeLock.acquire(TimeoutConfig.WAKE_LOCK_TIMEOUT);
        handler.post(() -> recommendAndRelease(wakeLock));
    }

    private void recommendAndRelease(PowerManager.WakeLock wakeLock) {
        findNextProgram();
        wakeLock.release();
    }

    private void setActiveTriggerAlarm(long alarmTime) {
        // Cancelling first keeps at most one active-trigger alarm pending.
        cancelActiveTriggerAlarm();
        if (DebugLog.isEnabled()) {
            DebugLog.debugLog("TvRecommendPlanner", "setActiveTriggerAlarm(" +
                    new SimpleDateFormat("MM/dd HH:mm:ss", Locale.getDefault()).format(new Date(alarmTime)) + ")");
        }
        Intent intent = new Intent("jp.co.welrirel.android.emopar.intent.epg.ACTION_ALARM_ACTIVETRIGGER");
        intent.setPackage(getAppContext().getPackageName());
        // Request code 0 with a fixed action string; the matching receiver is registered in
        // onResume.
        activeTriggerIntent = PendingIntent.getBroadcast(
                getAppContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // RTC alarms do not wake the device; the receiver runs once the device is awake.
        alarmManager.set(AlarmManager.RTC, alarmTime, activeTriggerIntent);
    }

    private void cancelActiveTriggerAlarm() {
        if (activeTriggerIntent != null) {
            alarmManager.cancel(activeTriggerIntent);
            activeTriggerIntent = null;
        }
    }

    private void setRecommendAlarm(long alarmTime) {
        // Cancelling first keeps at most one recommend alarm pending, so a new search replaces any
        // earlier scheduled one.
        cancelRecommendAlarm();
        if (DebugLog.isEnabled()) {
            DebugLog.debugLog("TvRecommendPlanner", "setAlarm(" +
                    new SimpleDateFormat("MM/dd HH:mm:ss", Locale.getDefault()).format(new Date(alarmTime)) + ")");
        }

        Intent intent = new Intent("jp.co.welrirel.android.emopar.intent.epg.ACTION_ALARM_RECOMMEND");
        intent.setPackage(getAppContext().getPackageName());
        recommendAlarmIntent = PendingIntent.getBroadcast(
                getAppContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.set(AlarmManager.RTC, alarmTime, recommendAlarmIntent);
    }

    private void cancelRecommendAlarm() {
        if (recommendAlarmIntent != null) {
            alarmManager.cancel(recommendAlarmIntent);
            recommendAlarmIntent = null;
        }
    }

    // =========================================================================
    // 内部ヘルパー: Planner スケジュール更新
    // =========================================================================

    private void updatePlannerSchedule(long startTime) {
        // Example: start 10 minutes ahead gives remaining 600,000 ≤ 900,000, so HIGH plus an alarm
        // at start. Start 40 minutes ahead gives MIDDLE plus an alarm 25 minutes from now. At that
        // alarm the check repeats and gives HIGH.
        long now = System.currentTimeMillis();
        long remaining = startTime - now;
        // 開始 15 分以内なら HIGH、それ以外は MIDDLE
        if (remaining > 0 && remaining <= REMINDER_WINDOW) {
            setPriority(SpeechPriority.HIGH);
        } else {
            setPriority(SpeechPriority.MIDDLE);
        }

        if (remaining <= 0) {
            // 番組開始済み: アラーム解除
            cancelActiveTriggerAlarm();
        } else if (remaining <= REMINDER_WINDOW) {
            // 15分以内: 開始時刻に起床
            setActiveTriggerAlarm(startTime);
        } else {
            // 15分以上前: 開始時刻の15分前に起床
            setActiveTriggerAlarm(startTime - REMINDER_WINDOW);
        }
    }

    /**
     * 現在 window 内にある番組から推薦する番組を選びます。
     * キーワードのない番組は、前回の推薦から 2 時間経つまで選びません。
     * window 内の番組がない場合は、次の番組の window 開始時刻にアラームを設定します。
     */
    private void findNextProgram() {
        Calendar calendar = Calendar.getInstance();

        // 平日の 2:00-10:00 の間は何もしない
        boolean isWorkDay = true;
        // HOLIDAY and UNKNOWN change isWorkDay; any other day type leaves it true.
        switch (DayTypeExplorer.getInstance().getTodayDayType(getAppContext())) {
            case HOLIDAY:
                isWorkDay = false;
                break;
            case UNKNOWN:
                // 判定不明時は土日をholidayとする
                int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                isWorkDay = dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.SUNDAY;
                break;
        }

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Example: on a workday at 07:30 the planner hides and sets the recommend alarm for
        // 10:00:00.000 the same day; at 10:00 or later the search proceeds.
        if(isWorkDay && 2 <= hour && hour < 10) {
            calendar.set(Calendar.HOUR_OF_DAY, 10);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            setRecommendAlarm(calendar.getTimeInMillis());
            setPriority(SpeechPriority.INVISIBLE);
            return;
        }

        // checkTime and recommendTime are both the current time; the query covers now to now plus
        // 24 hours.
        long checkTime = calendar.getTimeInMillis();
        long recommendTime = calendar.getTimeInMillis();
        calendar.add(Calendar.HOUR_OF_DAY, 24);
        long unread24hEnd = calendar.getTimeInMillis();

        Cursor cursor = ProgramStore.queryPrograms(getAppContext(), recommendTime, unread24hEnd);
        // A null cursor or an empty result hides the planner without scheduling another search.
        if( cursor == null ) {
            setPriority(SpeechPriority.INVISIBLE);
            return;
        }
        if (!cursor.moveToFirst()) {
            setPriority(SpeechPriority.INVISIBLE);
            cursor.close();
            return;
        }

        List<AlarmWindow> windowList = new ArrayList<>();
        long nextTime = 0;

        // Caches each genre code's enabled state so TvAreaHelper is asked at most once per code in
        // one search.
        SparseBooleanArray genreFlags = new SparseBooleanArray();
        do {
            AlarmWindow window = new AlarmWindow(
                    ProgramStore.fromCursor(getAppContext(), cursor));
            boolean enabled;
            int code = window.getCategoryCode();
            if (genreFlags.indexOfKey(code) >= 0) {
                enabled = genreFlags.get(code);
            } else {
                enabled = TvAreaHelper.isGenreEnabled(getAppContext(), code);
                genreFlags.put(code, enabled);
            }
            if (enabled) {
                if (!recommendedIds.contains(window.key())) {
                    // 10 秒未満の番組は除外する
                    if ((window.getEndDate() - window.getStartDate()) >= 10000L) {
                        if (window.isInWindow(recommendTime)) {
                            // A program without an interest keyword qualifies only if at least
                            // 7,200,000 ms, two hours, have passed since lastRecommendTime.
                            if(window.getInterestKeyword() != null || checkTime - lastRecommendTime >= 7200000L) {
                                windowList.add(window);
                            }
                        } else {
                            // The first program met whose window starts later sets nextTime and
                            // ends the scan; remaining cursor rows are not read.
                            long windowStart = window.windowStart();
                            if (windowStart > checkTime) {
                                nextTime = windowStart;
                                break;
                            }
                        }
                    }
                }
            }
        } while (cursor.moveToNext());
        cursor.close();
        // With no candidate, a later window start schedules the next search; with nextTime 0 no
        // alarm is set and the search waits for onMessage or onNamedBundle.
        if (windowList.isEmpty()) {
            setPriority(SpeechPriority.INVISIBLE);
            if (nextTime > 0) {
                setRecommendAlarm(nextTime);
            }
        } else {
            // The candidate that sorts first under AlarmComparator is recommended.
            Collections.sort(windowList, new AlarmComparator());
            AlarmWindow alarmWindow = windowList.get(0);
            // Recording the key prevents this program being chosen again until recommendedIds is
            // cleared.
            recommendedIds.add(alarmWindow.key());

            AppPreferences prefs = AppPreferences.getInstance();
            prefs.putString("TvRecommendPlanner_KEY_PROGRAM_NAME",       alarmWindow.getTitle());
            prefs.putString("TvRecommendPlanner_KEY_PROGRAM_NAME_KANA",  alarmWindow.getTitleKana());
            prefs.putLong(  "TvRecommendPlanner_KEY_PROGRAM_START_TIME", alarmWindow.getStartDate());
            prefs.putString("TvRecommendPlanner_KEY_STATION_NAME",       alarmWindow.getTvStationName());
            prefs.putString("TvRecommendPlanner_KEY_CATEGORY_NAME",      TvAreaHelper.getGenreName(getAppContext(), alarmWindow.getCategoryCode()));
            prefs.putBoolean("TvRecommendPlanner_KEY_IS_NEW_PROGRAM",    alarmWindow.isNewProgram());
            prefs.putString("TvRecommendPlanner_KEY_KT_CODE",            alarmWindow.getKtCode());
            prefs.putString("TvRecommendPlanner_KEY_KEYWORD",            alarmWindow.getInterestKeyword());
            prefs.putInt(   "TvRecommendPlanner_KEY_KEYWORD_TYPE",       alarmWindow.getInterestKeywordType());
            prefs.putString("TvRecommendPlanner_PROGRAM_ID",             alarmWindow.getProgramId());

            // 番組開始時刻に応じて優先度を設定し、window 終了時に再探索する
            updatePlannerSchedule(alarmWindow.getStartDate());
            // The recommend alarm replaces any earlier one and fires at window end to search for
            // the next program.
            setRecommendAlarm(alarmWindow.windowEnd());
        }
    }

    // =========================================================================
    // Planner ライフサイクル
    // =========================================================================

    @Override
    public String getAgentName() {
        return "TvRecommend";
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh list on every resume, so past recommendations are forgotten across resumes.
        recommendedIds = new ArrayList<>();
        handler = new Handler();
        // おすすめ探索アラームの BroadcastReceiver を動的登録
        alarmManager = (AlarmManager) getAppContext().getSystemService(Context.ALARM_SERVICE);
        getAppContext().registerReceiver(recommendReceiver,
                new IntentFilter("jp.co.welrirel.android.emopar.intent.epg.ACTION_ALARM_RECOMMEND"),
                Context.RECEIVER_NOT_EXPORTED);
        // ActiveTrigger BroadcastReceiver を動的登録
        getAppContext().registerReceiver(activeTriggerReceiver,
                new IntentFilter("jp.co.welrirel.android.emopar.intent.epg.ACTION_ALARM_ACTIVETRIGGER"),
                Context.RECEIVER_NOT_EXPORTED);
        getDispatcher().registerTypeListener("TvRecommend", this, handler);
        if (!isPartialOn()) {
            // Outside partial mode, "Interests" events also reach onNamedBundle and restart the
            // search.
            getDispatcher().registerTypeListener("Interests", this, handler);
        }
        // The first search runs one minute after resume through the recommend alarm.
        setRecommendAlarm(System.currentTimeMillis() + 1000 * 60);
    }

    @Override
    public void onReset() {
        cancelRecommendAlarm();
        cancelActiveTriggerAlarm();
        // Unregistering assumes onResume registered both receivers.
        getAppContext().unregisterReceiver(recommendReceiver);
        getAppContext().unregisterReceiver(activeTriggerReceiver);
        getDispatcher().unregisterListener(this);
        super.onReset();
    }

    @Override
    public void onMessage(OutputType outputType) {
        super.onMessage(outputType);
        // 既読時刻を DB に記録する
        String programId = AppPreferences.getInstance().getString("TvRecommendPlanner_PROGRAM_ID");
        // The read timestamp is written only when a program id was saved.
        if (!TextUtils.isEmpty(programId)) {
            ProgramStore.updateReadTimestamp(getAppContext(), programId, System.currentTimeMillis());
        }
        setPriority(SpeechPriority.INVISIBLE);
        // Starts the two-hour wait before a program without a keyword can be recommended again.
        lastRecommendTime = System.currentTimeMillis();
        scheduleRecommendation();
    }

    @Override
    public void onNamedBundle(String source, Bundle data) {
        // Any named bundle clears the chosen-program list before the new search, so earlier
        // programs may be recommended again.
        recommendedIds.clear();
        scheduleRecommendation();
    }
}
