/*
 * Computes a 0 to 100 percentage from several planner scores, the battery level and a stored
 * daily-achievement flag. getPercent returns 100 at once when EmoPercentStore reports the target
 * already reached in the current day. Otherwise it sums the profile score, a special score from
 * getSpecialPercent, a tenth of the battery level and a habit count. A sum of 100 or more records
 * the achievement through EmoPercentStore.saveAchieve, so later calls in the same day return 100
 * without calling the planners.
 */
package emo.percent;

import planner.CalendarPlanner;
import planner.HourlyPlanner;
import planner.IdlePlanner;
import planner.NullPlanner;
import planner.OperationPlanner;
import planner.SimplePlanner;
import planner.StepPlanner;

import app.db.BatteryMonitor;
import app.memo.VoiceCommandParser;
import app.util.DebugLog;

import android.content.Context;

import java.util.Calendar;

import jp.co.welrirel.android.systemwrapper.EditionUtility;

/**
 * エモパーセントを計算
 *
 */
public class EmoPercentCalculator {

    /** コンテキスト */
    private Context context;
    /** 特別なパーセントの算出ソース */
    private SimplePlanner specialPercentSource;
    /** 設定情報・操作によるパーセントの算出ソース */
    private OperationPlanner settingPercentSource;
    /** 傾向によるパーセントの算出ソース */
    private HourlyPlanner habitPercentSource;
    /** 歩数によるパーセントの算出ソース */
    private StepPlanner speakPercentSource;
    /** 予定によるパーセントの算出ソース */
    private CalendarPlanner dailyPercentSource;
    /** 挨拶のパーセント算出ソース */
    private NullPlanner greetingPercentSource;
    /** エモメモのパーセント算出ソース */
    private IdlePlanner emoMemoSource;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public EmoPercentCalculator(Context context) {
        this.context = context;

        this.settingPercentSource = new OperationPlanner(this.context);
        this.habitPercentSource = new HourlyPlanner(this.context);
        this.speakPercentSource = new StepPlanner(this.context);
        this.dailyPercentSource = new CalendarPlanner(this.context);
        this.greetingPercentSource = new NullPlanner(this.context);
        // specialPercentSource is created only when speech is available, and emoMemoSource only
        // outside that edition, so either field may stay null.
        if (VoiceCommandParser.isSpeechAvailable(context)) {
            this.specialPercentSource = new SimplePlanner(this.context);
        }
        // NFPエディション以外でのみ有効化します。
        if (!EditionUtility.isNfpEdition(context)) {
            this.emoMemoSource = new IdlePlanner(this.context);
        }
    }

    /**
     * バッテリ残量によるパーセントポイントの取得
     * @param context コンテキスト
     * @return バッテリ残量の1/10 (取得値が負の場合は0)
     */
    private int getBatteryPercent(Context context) {
        // 負の値は異常値として0とします。
        int batPercent = BatteryMonitor.getBatteryLevel(context);

        // Negative readings give 0; otherwise integer division gives steps of ten, e.g. 87 gives 8
        // and 9 gives 0.
        if (batPercent < 0)
            return 0;

        // 10%刻みの段階値にして返す
        return (batPercent / 10);
    }

    /**
     * 特別なパーセントポイントを算出する
     * @param context コンテキスト
     * @return パーセントポイント
     */
    private int getSpecialPercent(Context context) {
        // Uses the current time, not the target passed to getPercent.
        Calendar cal = Calendar.getInstance();
        long target = cal.getTimeInMillis();

        // Adds the step, operation and schedule scores in that order and returns as soon as the
        // sum reaches 20, skipping the later sources. For example, steps 5 and operation 18 return
        // 23 without a schedule score; below 20, the full three-source sum is returned.
        int point = speakPercentSource.scoreSteps(target);
        if (20 <= point) return Math.max(20, point);

        point += settingPercentSource.scoreOperation(target);
        if (20 <= point) return Math.max(20, point);

        point += dailyPercentSource.scoreSchedule(target);
        if (20 <= point) return Math.max(20, point);

        return point;
    }

    /**
     * エモパーセント取得
     * @param target 基準とする時間
     * @return エモパーセント
     */
    public int getPercent(final long target) {
        // A target already achieved in the current day, which starts at 05:00, skips all planner
        // calls.
        if (EmoPercentStore.isAchievedToday(context, target)) {
            return 100;
        }

        int percent = 0;

        // 設定エモパーセントを取得
        int settingPercent = settingPercentSource.scoreProfile(target);
        percent = settingPercent;

        DebugLog.debugLog("DeckExplorer", "YourInfo　SettingPercent:" + settingPercent);

        // 特別なパーセント
        int specialPercent = getSpecialPercent(context);
        percent += specialPercent;

        DebugLog.debugLog("DeckExplorer", "getSpecialPercent:" + percent);

        // バッテリー
        percent += getBatteryPercent(context);

        DebugLog.debugLog("DeckExplorer", "getBatteryPercent:" + percent);

        // 傾向によるパーセントをもってくる
        percent += habitPercentSource.countEvents(target);
        DebugLog.debugLog("DeckExplorer", "getSpeakPercent:" + percent);

        // The uncapped sum decides whether the achievement is saved; for example, a sum of 112
        // saves it and returns 100.
        if (100 <= percent) {
            EmoPercentStore.saveAchieve(context, target);
        }
        
        return Math.min(100, percent);
    }

}
