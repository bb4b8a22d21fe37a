/*
 * Speaks pedometer progress at three milestones: half the daily target, under 1000 steps left, and
 * the target reached. onResume registers a local-broadcast receiver for pedometer start, stop and
 * reset-hour changes. If the pedometer is enabled, it also schedules a daily reset alarm and,
 * while the goal is unmet, registers this object with the dispatcher so onComplete runs
 * speakProgressIfNeeded. That method gates on target, output and location, writes the chosen
 * milestone into AppPreferences flags and posts a delayed speech candidate. When speech finishes,
 * onEvent and onMessage read those flags back into the mSpokenFlags bits, which the reset alarm
 * clears each day.
 */
package jp.co.welrirel.android.emopar.planner.pedometer;

import app.model.DialogueEvent;
import app.model.OutputType;
import app.model.SpeechPriority;

import app.db.HomesDao;
import app.db.PedometerDao;

import app.environment.listener.CompletionListener;

import app.util.AlarmScheduler;
import app.util.DebugLog;

import app.device2.LorroDorManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import settings.AppPreferences;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import jp.co.welrirel.android.emopar.planner.AbstractPlannerWithSotopar;
import jp.co.welrirel.android.environment.db.data.PedometerData;

public class PedometerGoalPlanner extends AbstractPlannerWithSotopar
        implements CompletionListener {
    private static final String TAG = "PedometerGoalPlanner";

    /**
     * Bit values combined in mSpokenFlags; SPOKEN_UNKNOWN means no milestone has been recorded
     * since the last clear.
     */
    private static final int SPOKEN_UNKNOWN = 0x00;
    private static final int SPOKEN_HALF_ACHIEVEMENT = 0x01;
    private static final int SPOKEN_ALMOST_ACHIEVEMENT = 0x02;

    // 発話内容の種別を保存するキー
    private static final String KEY_PEDOMETER_GOAL_ACHIEVED = "KeyPedometerGoalAchieved";
    /**
     * speakProgressIfNeeded sets exactly one of these three keys to true and the other two to
     * false, so after speech the handlers can tell which milestone was announced.
     */
    private static final String KEY_PEDOMETER_GOAL_ALMOST_ACHIEVED = "KeyPedometerGoalAlmostAchieved";
    private static final String KEY_PEDOMETER_GOAL_HALF_ACHIEVED = "KeyPedometerGoalHalfAchieved";

    // GoalAlarm action
    private static final String ACTION_ALARM_PEDOMETER_GOAL =
            "intent.action.emopar.alarm.pedometer.goal";

    // 歩数計の動作アクション
    private static final String ACTION_PEDOMETER_START =
            "jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_START";
    private static final String ACTION_PEDOMETER_STOP =
            "jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_STOP";
    /**
     * Carries the new reset hour in the KEY_RESETTIME_INFO extra.
     */
    private static final String ACTION_PEDOMETER_RESETTIME_CHANGED =
            "jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_RESETTIME_CHANGED";
    // アクションから渡されるパラメータのキー情報
    private static final String KEY_RESETTIME_INFO = "ResetTimeInfo";


    /**
     * Created in onResume; onReset and the receivers dereference it, so onResume must run first.
     */
    private GoalActionReceiver mActionReceiver;

    private GoalAlarmReceiver mGoalAlarm;

    /**
     * Held only in memory; cleared by clearSpokenState on the daily reset alarm, on stop, and
     * after the goal has been announced or its chance missed.
     */
    private int mSpokenFlags = SPOKEN_UNKNOWN;

    @Override
    public String getAgentName() {
        return "PedometerGoal";
    }

    @Override
    public void onResume() {
        super.onResume();

        mGoalAlarm = new GoalAlarmReceiver(this.getAppContext());
        mActionReceiver = new GoalActionReceiver(this.getAppContext());

        // Registered even when the pedometer is disabled, so a later START broadcast can activate
        // tracking without another resume.
        mActionReceiver.registerActionReceiver();

        if (isPedometerActive()) {
            // 設定された時刻からのリセットアラームを稼働
            mGoalAlarm.scheduleNextReset();
            // Once the goal is reached no further milestone can be spoken that day, so the
            // listener is only attached while there is something left to announce.
            if (!isGoalAchieved()) {
                // 目標が達成されていなければセンサリスナ開始
                registerSensorListener();
            }
        }
    }

    @Override
    public void onReset() {
        super.onReset();

        // Tears down in reverse of onResume: listener, then alarm and its receiver, then the
        // action receiver.
        unregisterSensorListener();
        mGoalAlarm.unregisterAlarm();
        mActionReceiver.unregisterActionReceiver();
    }

    /**
     * Invoked through the dispatcher registration made in registerSensorListener; marks a
     * retrigger pending and re-evaluates whether a milestone should be announced now.
     */
    @Override
    public void onComplete() {
        DebugLog.debugLog(TAG, "onAchieved()");
        setRetriggerPending(true);
        speakProgressIfNeeded();
    }

    @Override
    public void onSotoparConnected() {
        // Re-evaluates on connection so a milestone reached while disconnected can still be
        // announced within its window.
        speakProgressIfNeeded();
    }

    /**
     * Flags are tested in the order half, almost, achieved, and only the first true one is
     * applied. After the achieved announcement the bits are cleared and, if the goal still holds,
     * listening stops so it is not repeated. onMessage applies the same mapping; markSpoken and
     * clearSpokenState give the same result if both run for one utterance.
     */
    @Override
    public void onEvent(DialogueEvent event, String arg) {
        // 発話完了時は発話済みフラグを成立させる
        if (event == DialogueEvent.SPEECH_DONE) {
            DebugLog.debugLog(TAG, "onNotifyAction() finished speaking, exit.");
            AppPreferences preferences = AppPreferences.getInstance();
            if (preferences.getBoolean(KEY_PEDOMETER_GOAL_HALF_ACHIEVED)) {
                markSpoken(SPOKEN_HALF_ACHIEVEMENT);
            } else if (preferences.getBoolean(KEY_PEDOMETER_GOAL_ALMOST_ACHIEVED)) {
                markSpoken(SPOKEN_ALMOST_ACHIEVEMENT);
            } else if (preferences.getBoolean(KEY_PEDOMETER_GOAL_ACHIEVED)) {
                clearSpokenState();
                if (isGoalAchieved()) {
                    unregisterSensorListener();
                }
            }
        }
        super.onEvent(event, arg);
    }

    @Override
    public void onMessage(OutputType type) {
        super.onMessage(type);
        // 発話完了時は発話済みフラグを成立させる
        if (type == OutputType.SPEAK) {
            DebugLog.debugLog(TAG, "onSelected() finished speaking, exit.");
            // Hides this agent again after it has spoken; speakProgressIfNeeded raises it to HIGH
            // before the next candidate.
            setPriority(SpeechPriority.INVISIBLE);
            AppPreferences preferences = AppPreferences.getInstance();
            if (preferences.getBoolean(KEY_PEDOMETER_GOAL_HALF_ACHIEVED)) {
                markSpoken(SPOKEN_HALF_ACHIEVEMENT);
            } else if (preferences.getBoolean(KEY_PEDOMETER_GOAL_ALMOST_ACHIEVED)) {
                markSpoken(SPOKEN_ALMOST_ACHIEVEMENT);
            } else if (preferences.getBoolean(KEY_PEDOMETER_GOAL_ACHIEVED)) {
                clearSpokenState();
                if (isGoalAchieved()) {
                    unregisterSensorListener();
                }
            }
        }
    }

    /**
     * １日の歩数計リセット時刻の取得
     *
     * @return TimeInMillis
     */
    private long getResetTimeMillis() {
        // 現在の日時の取得 ※ タイムゾーンも設定
        Calendar calendar = Calendar.getInstance();

        // 保存されている歩数計リセット時刻の取得
        int hourOfDay = PedometerDao.getResetHour(this.getAppContext());

        // Uses the reset hour saved through PedometerDao; the reset-hour-change broadcast instead
        // passes its new hour to getResetTimeMillisForHour.
        return computeNextResetMillis(calendar, hourOfDay);
    }

    /**
     * 指定時刻での１日の歩数計リセット時刻の取得
     *
     * @param hourOfDay 時刻
     * @return TimeInMillis
     */
    private long getResetTimeMillisForHour(int hourOfDay) {
        // 現在の日時の取得 ※ タイムゾーンも設定
        Calendar calendar = Calendar.getInstance();
        // Used when the hour comes from a broadcast extra rather than from storage.
        return computeNextResetMillis(calendar, hourOfDay);
    }

    /**
     * 次回リセット時刻算出
     *
     * @param calendar  今日の「Calender」
     * @param hourOfDay リセット時刻
     * @return リセット時刻のミリ秒
     */
    private long computeNextResetMillis(Calendar calendar, int hourOfDay) {
        // 現在時刻の保持
        int nowHour = calendar.get(Calendar.HOUR_OF_DAY);

        // 時刻の変更(設定された時刻とする)
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        // 分/秒/ミリ秒の変更 (毎時０分０秒とする)
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // リセット時刻が現在時刻より前ならば次回設定のため、日付を１日変更
        if (nowHour >= hourOfDay) {
            // This is also why the alarm firing at the reset hour reschedules itself for the
            // following day rather than the same instant.
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        // ログ出力用フォーマットの取得
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mmZ", Locale.getDefault());
        DebugLog.debugLog(TAG, "Pedometer reset hour: " + hourOfDay + ", now hour: " + nowHour);
        DebugLog.debugLog(TAG, "PedometerGoal next register time: " + sdf.format(calendar.getTime()));

        return calendar.getTimeInMillis();
    }

    private void registerSensorListener() {
        DebugLog.debugLog(TAG, "registerVellaNix");
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one.
        getDispatcher().registerListener(this, new Handler());
    }

    private void unregisterSensorListener() {
        DebugLog.debugLog(TAG, "unregisterVellaNix");
        getDispatcher().unregisterListener(this);
    }

    private boolean isPedometerActive() {
        return PedometerDao.isPedometerEnabled(getAppContext());
    }

    private boolean isGoalAchieved() {
        // Achievement rate is compared as a percentage; 100 or more counts as the goal reached.
        return PedometerDao.getAchievementRate(getAppContext(), 0) >= 100;
    }

    private boolean isAlmostAchieved() {
        // 目標歩数が5000歩以上で、目標歩数から本日の歩数を引いて1000ステップ未満かどうか判定します
        int targetValue = PedometerDao.getTargetValue(getAppContext());
        PedometerData todayData = PedometerDao.getTodayData(getAppContext());
        // Example: target 8000 with 7200 steps leaves 800, which qualifies; any target below 5000
        // never qualifies. A negative remainder also qualifies, but speakProgressIfNeeded tests
        // the goal first.
        int leftSteps = targetValue - todayData.getStep();
        return targetValue >= 5000 && leftSteps < 1000;
    }

    private boolean hasSpoken(int spokenFlag) {
        // Tests whether every bit of spokenFlag is set, e.g. flags 3 contain both half (1) and
        // almost (2).
        return (mSpokenFlags & spokenFlag) == spokenFlag;
    }

    private boolean isHalfAchieved() {
        // 目標の達成率が50%以上かどうか判定します
        return PedometerDao.getAchievementRate(getAppContext(), 0) >= 50;
    }

    /**
     * (歩数計)目標達成の発話機会を逃したかどうかを取得します
     *
     * @return 目標達成の発話機会を逃したか([true:逃した/false:逃していない])
     */
    private boolean isAchievedSpeakChanceMissed() {
        // Sets the window for the goal announcement. Example: target 8000 is missed from 9000
        // steps on; target 12000 is missed at 110%, i.e. 13200 steps.
        boolean result = false;
        int targetValue = PedometerDao.getTargetValue(getAppContext());
        PedometerData todayData = PedometerDao.getTodayData(getAppContext());
        int stepCount = todayData.getStep();
        int achievementRate = PedometerDao.getAchievementRate(getAppContext(), 0);

        if (targetValue < 10000) {
            if (stepCount >= (targetValue + 1000)) {
                result = true;
            }
        } else {
            if (achievementRate >= 110) {
                result = true;
            }
        }

        return result;
    }

    /**
     * (歩数計)目標まで残り1000歩の発話機会を逃したかどうかを取得します
     *
     * @return 目標まで残り1000歩の発話機会を逃したか([true:逃した/false:逃していない])
     */
    private boolean isAlmostSpeakChanceMissed() {
        // With isAlmostAchieved this leaves a window of 400 to 999 steps remaining; e.g. target
        // 8000 and 7700 steps leaves 300, which counts as missed.
        boolean result = false;

        int targetValue = PedometerDao.getTargetValue(getAppContext());

        PedometerData todayData = PedometerDao.getTodayData(getAppContext());
        int stepCount = todayData.getStep();

        int leftSteps = targetValue - stepCount;

        if (leftSteps < 400) {
            result = true;
        }

        return result;
    }

    /**
     * (歩数計)目標の半分達成の発話機会を逃したかどうかを取得します
     *
     * @return 目標の半分達成の発話機会を逃したか([true:逃した/false:逃していない])
     */
    private boolean isHalfSpeakChanceMissed() {
        // Example: target 8000 is missed from 60% (4800 steps); target 12000 is missed from 12000
        // / 2 + 1000 = 7000 steps, using integer division.
        boolean result = false;
        int targetValue = PedometerDao.getTargetValue(getAppContext());
        PedometerData todayData = PedometerDao.getTodayData(getAppContext());
        int stepCount = todayData.getStep();
        int achievementRate = PedometerDao.getAchievementRate(getAppContext(), 0);

        if (targetValue < 10000) {
            if (achievementRate >= 60) {
                result = true;
            }
        } else {
            if (stepCount >= (targetValue / 2 + 1000)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * 目標値の妥当性チェック
     *
     * @return true : 目標歩数は1000歩以上
     */
    private boolean hasValidTargetSteps() {
        int targetValue = PedometerDao.getTargetValue(getAppContext());
        // Also rejects zero or negative targets, which would otherwise feed the remainder and rate
        // checks.
        return targetValue >= 1000;
    }

    /**
     * Runs the gates in order: valid target, talk style or headset, not at home, not at a
     * speakable place, speech enabled. It then picks at most one milestone, goal before almost
     * before half, and returns early whenever nothing new should be said.
     */
    private void speakProgressIfNeeded() {
        // 状態により何もしないケースを除外
        AppPreferences preferences = AppPreferences.getInstance();

        // 目標値の妥当性チェック
        if (!hasValidTargetSteps()) {
            DebugLog.debugLog(TAG, "invalid target steps, return.");
            return;
        }
        // Treated as connected only when the stored value equals 1; a missing value defaults to 0.
        boolean isConnected = LorroDorManager.getInstance(getAppContext()).getInt("KeyHeadsetPlugState", 0) == 1;

        // 「しゃべる」スタイル有無チェック
        boolean isTalkStyle = isSpeakWithTalkStyleHere();

        // ヘッドセットが接続されているかイヤホン端子に接続されているか「しゃべる」スタイルでないか
        if (!isTalkStyle && !isConnected) {
            DebugLog.debugLog(TAG, "unplugged Head-set, return.");
            return;
        }

        if (HomesDao.isNearHomeWithFlag(getAppContext())) {
            // ホームに居る間は発話しない
            DebugLog.debugLog(TAG, "in Home, return.");
            return;
        }
        // 発話可能な場所にいる場合
        if (HomesDao.isNearSpeakablePlace(getAppContext())) {
            // 何もせず正常完了します
            DebugLog.debugLog(TAG, "in SpeakablePlace, return.");
            return;
        }

        // ヘッドセット接続/「しゃべる」有無
        boolean enableSpeak = isSpeakEnabledHere();

        if (!enableSpeak) {
            DebugLog.debugLog(TAG, "Earphone and talk-style setting is off");
            return;
        }

        if (isGoalAchieved()) {
            // The goal branch has no hasSpoken check; repeats are prevented because listening
            // stops once the goal announcement finishes or its window has passed.
            if (isAchievedSpeakChanceMissed()) {
                // 発話機会を逃した場合はセンサリスナを解除する
                DebugLog.debugLog(TAG,
                        "missed chance of speaking, exit.");
                unregisterSensorListener();
                clearSpokenState();
                return;
            } else {
                DebugLog.debugLog(TAG, "Achieved the goal of pedometer!");
                preferences.putBoolean(KEY_PEDOMETER_GOAL_ACHIEVED, true);
                preferences.putBoolean(KEY_PEDOMETER_GOAL_ALMOST_ACHIEVED, false);
                preferences.putBoolean(KEY_PEDOMETER_GOAL_HALF_ACHIEVED, false);
            }
        } else if (isAlmostAchieved()) {
            // Almost is only reached when the goal is not yet met, so a jump straight past the
            // target skips this milestone.
            if (hasSpoken(SPOKEN_ALMOST_ACHIEVEMENT)) {
                // すでに発話済みの歩数計センサ値は無視
                DebugLog.debugLog(TAG, "Already spoken about 1000 steps left, exit.");
                // 何もせず正常完了します
                return;
            } else if (isAlmostSpeakChanceMissed()) {
                // 発話機会を失った歩数計センサ値は除外
                DebugLog.debugLog(TAG,
                        "missed chance of speaking about 1000 steps left, exit.");
                // 何もせず正常完了します
                return;
            } else {
                DebugLog.debugLog(TAG, "1000 steps left.");
                preferences.putBoolean(KEY_PEDOMETER_GOAL_ALMOST_ACHIEVED, true);
                preferences.putBoolean(KEY_PEDOMETER_GOAL_ACHIEVED, false);
                preferences.putBoolean(KEY_PEDOMETER_GOAL_HALF_ACHIEVED, false);
            }
        } else if (isHalfAchieved()) {
            if (hasSpoken(SPOKEN_HALF_ACHIEVEMENT)) {
                // すでに発話済みの歩数計センサ値は無視
                DebugLog.debugLog(TAG, "Already spoken about half achieved, exit.");
                // 何もせず正常完了します
                return;
            } else if (isHalfSpeakChanceMissed()) {
                // 発話機会を失った歩数計センサ値は除外
                DebugLog.debugLog(TAG,
                        "missed chance of speaking about half achieved, exit.");
                // 何もせず正常完了します
                return;
            } else {
                DebugLog.debugLog(TAG, "half achieved.");
                preferences.putBoolean(KEY_PEDOMETER_GOAL_HALF_ACHIEVED, true);
                preferences.putBoolean(KEY_PEDOMETER_GOAL_ACHIEVED, false);
                preferences.putBoolean(KEY_PEDOMETER_GOAL_ALMOST_ACHIEVED, false);
            }
        } else {
            // Below 50% there is no milestone, so priority is left as it is and no candidate is
            // posted.
            return;
        }
        // The Handler belongs to the calling thread, so notifySpeakCandidate runs there 1000 ms later.
        setPriorityWithValue(SpeechPriority.HIGH, 25);
        (new Handler()).postDelayed(this::notifySpeakCandidate, 1000);
    }

    /**
     * 発話済みのセンサ値を記録します
     *
     * @param spokenFlag 発話済みのセンサ値の種類
     */
    private void markSpoken(int spokenFlag) {
        // ORs the bit in, so earlier milestones stay recorded: half (1) then almost (2) gives 3.
        mSpokenFlags = spokenFlag | mSpokenFlags;
    }

    private void clearSpokenState() {
        mSpokenFlags = SPOKEN_UNKNOWN;
        // Also hides the agent, so a candidate posted before a reset no longer competes.
        setPriority(SpeechPriority.INVISIBLE);
    }

    /**
     * 歩数計リセット時刻のアラームを受信します。
     */
    class GoalAlarmReceiver extends BroadcastReceiver {

        /**
         * Holds at most one PendingIntent; null means no alarm is currently scheduled.
         */
        private Context context;
        private AlarmManager alarmManager;
        private PendingIntent pendingIntent;

        /**
         * コンストラクタ
         */
        public GoalAlarmReceiver(Context context) {
            this.context = context;
            this.pendingIntent = null;
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        /**
         * 自身のアラーム設定を解除します
         */
        private void cancelAlarm() {
            // 未登録ならば何もしない
            if (null == pendingIntent) {
                // Makes cancelling safe to repeat, which unregisterAlarm and scheduleAlarm rely
                // on.
                return;
            }

            // タイマー登録解除
            alarmManager.cancel(pendingIntent);
            pendingIntent = null;
        }

        /**
         * リセットアラームの設定を行う。アラームが設定されていたらキャンセルしてから設定する
         */
        private void scheduleAlarm(long resetTime) {
            // タイマー登録解除
            cancelAlarm();

            // タイマー登録
            Intent intent = new Intent(ACTION_ALARM_PEDOMETER_GOAL);
            // setPackage limits delivery of the alarm broadcast to this app's own package.
            intent.setPackage(context.getPackageName());
            pendingIntent = PendingIntent.getBroadcast(context, 0,
                    intent, PendingIntent.FLAG_IMMUTABLE);
            // Passes wall-clock RTC time, which matches the absolute millis from
            // computeNextResetMillis.
            AlarmScheduler.setAlarm(alarmManager, AlarmManager.RTC,
                    resetTime, pendingIntent);
        }

        /**
         * 次回のリセットアラームを設定します
         */
        public void scheduleNextReset() {
            long resetTime = getResetTimeMillis();
            // リセットアラームの登録
            registerAlarm(resetTime);
        }

        public void registerAlarm(long resetTime) {
            DebugLog.debugLog(TAG, "registerAlarm");

            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(ACTION_ALARM_PEDOMETER_GOAL);
            // RECEIVER_NOT_EXPORTED keeps other apps from sending this action to the receiver.
            context.registerReceiver(this, iFilter, Context.RECEIVER_NOT_EXPORTED);
            scheduleAlarm(resetTime);
        }

        public void unregisterAlarm() {
            DebugLog.debugLog(TAG, "unregisterAlarm");

            // The alarm is cancelled before the receiver is removed; the catch covers a receiver
            // that was never registered.
            cancelAlarm();
            try {
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                // 未登録の場合は無視する
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.debugLog(TAG, "Alarm time.");

            // Runs at the reset hour: resumes listening for the new day and clears the spoken bits
            // so all three milestones can be announced again.
            registerSensorListener();
            // 発話済みフラグをクリア
            clearSpokenState();

            // 次回アラーム時刻の取得
            long resetTime = getResetTimeMillis();
            // 次回リセットアラームの登録
            scheduleAlarm(resetTime);
        }
    }

    /**
     * 歩数計連携アクションの受信処理
     */
    private class GoalActionReceiver extends BroadcastReceiver {
        private Context context;

        /**
         * コンストラクタ
         */
        public GoalActionReceiver(Context context) {
            this.context = context;
        }

        /**
         * アクションをレシーバーに登録します。
         */
        public void registerActionReceiver() {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(ACTION_PEDOMETER_START);
            iFilter.addAction(ACTION_PEDOMETER_STOP);
            iFilter.addAction(ACTION_PEDOMETER_RESETTIME_CHANGED);
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(this, iFilter);
        }

        /**
         * アクションをレシーバーから登録解除します。
         */
        public void unregisterActionReceiver() {
            LocalBroadcastManager.getInstance(context)
                    .unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Intents without an action are ignored instead of reaching the string switch.
            if (action == null) {
                return;
            }

            switch (action) {
                case ACTION_PEDOMETER_START:
                    // 歩数計連携機能の開始
                    DebugLog.debugLog(TAG, "Pedometer started.");

                    // 次回リセット時刻のアラームを設定
                    mGoalAlarm.scheduleNextReset();
                    if (!isGoalAchieved()) {
                        // 歩数計センサ値取得
                        registerSensorListener();
                    }

                    break;
                case ACTION_PEDOMETER_STOP:

                    // 歩数計連携機能の停止
                    DebugLog.debugLog(TAG, "Pedometer stopped.");

                    // リスナの解除
                    unregisterSensorListener();
                    // アラームの解除
                    mGoalAlarm.unregisterAlarm();

                    // Stopping also forgets spoken milestones, so a later start begins fresh.
                    clearSpokenState();

                    break;
                case ACTION_PEDOMETER_RESETTIME_CHANGED:
                    // リセット時間の取得
                    int resetHour = intent.getIntExtra(KEY_RESETTIME_INFO, 0);
                    DebugLog.debugLog(TAG,
                            "Pedometer changed reset hour: " + resetHour);

                    // 連携中であれば、変更されたリセット時刻でアラームを登録します。
                    if (isPedometerActive()) {
                        long resetTime = getResetTimeMillisForHour(resetHour);
                        // registerAlarm cancels any earlier alarm through scheduleAlarm, so only
                        // the new hour stays scheduled.
                        mGoalAlarm.registerAlarm(resetTime);
                    }
                    break;
            }
        }
    }
}
