/*
 * Keeps emo percentage state in SharedPreferences, along with daily speak counts, daily
 * achievement and ten-thousand-step records, and the go-out start time. onEmoSpeak is the main
 * entry: it filters by category name, counts plain speaks through incrementSpeakCount, and maps
 * the speak to one of the types in settings. It then reads the current value with getEmoPercent,
 * which applies hourly decay and updates the emo memo registration counters, and passes it to
 * setEmoPercent, which adds that type's step and caps the value. Types 1, 2, 4 and 5 share the
 * same percent and time keys, so they move one common value. Each method sets its own day
 * boundary: 04:00 for speak counts, 05:00 for achievement and steps, and an evening time slot for
 * getSpeakCounts.
 */
package emo.percent;

import app.citycode.HabitExplorer;
import app.settings.PreferenceStore;
import app.util.DebugLog;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.HashMap;

import jp.co.welrirel.android.emopar.planner.greeting.GreetingPlanner;

/**
 * エモぱの保存データ
 *
 * 必要な設定を記述する
 * pref_file : SharedPreferecnsのファイル
 * percent_key : 点数の保存先のキー
 * time_key : パーセントの更新時間の保存先のキー
 * up_step : 1回に上昇する数
 * decay_per_hour : 1時間に減少するパーセント
 * max_percent : 最大値
 */
public abstract class EmoPercentStore {

    /** エモぱーせんとの種類別の設定(キーは種類の番号) */
    private static HashMap settings = new HashMap() {{
        // 0: 挨拶
        put(0, new EmoSetting("pref_file_emopercent", "perf_key_habit_speak_lasttime", "perf_key_habit_speak_emopercent", 5, 1, 10));
        // 1: 通常発話
        put(1, new EmoSetting("pref_file_emopercent", "perf_key_normal_speak_lasttime", "perf_key_normal_speak_emopercent", 3, 1, 10));
        // 2: 通常発話(isLatestがfalseの場合)
        put(2, new EmoSetting("pref_file_emopercent", "perf_key_normal_speak_lasttime", "perf_key_normal_speak_emopercent", 3, 1, 10));
        // 3: エモコメント
        put(3, new EmoSetting("pref_file_emopercent", "perf_key_emocomment_lasttime", "perf_key_emocomment_emopercent", 1, 1, 5));
        // 4: DropTalkEmo(減少)
        put(4, new EmoSetting("pref_file_emopercent", "perf_key_normal_speak_lasttime", "perf_key_normal_speak_emopercent", -5, 1, 10));
        // 5: エモメモ登録
        put(5, new EmoSetting("pref_file_emopercent", "perf_key_normal_speak_lasttime", "perf_key_normal_speak_emopercent", 1, 1, 10));
    }};

    /** SharedPreference用 設定値保存クラス*/
    static class EmoSetting {
        /**
         * Per-type parameters: getEmoPercent reads the file, the keys and decayPerHour, and
         * setEmoPercent reads upStep and maxPercent; upStep is negative for type 4.
         */
        String prefFile;
        String percentKey;
        String timeKey;
        int upStep;
        int decayPerHour;
        int maxPercent;

        /**
         * The second argument is the time key and the third is the percent key, the reverse of the
         * field order above; the settings table passes the lasttime key second.
         */
        EmoSetting(final String pref
                , final String timeKey
                , final String percentKey                
                , final int up
                , final int decay
                , final int max
        ) {
            this.prefFile = pref;
            this.percentKey = percentKey;
            this.timeKey = timeKey;
            this.upStep = up;
            this.decayPerHour = decay;
            this.maxPercent = max;
        }
    }

    /**
     * エモパーセントデータの取得
     * @param context コンテキスト
     * @param type エモぱの種類
     * @param targetTime 取得する時間
     * @return エモパーセント
     */
    public static int getEmoPercent(final Context context
            , final int type
            , final long targetTime) {

        // Unknown types return this 0 without reading or writing preferences.
        int percent = 0;
        long lastSpeakTime = 0;
        int decayPerHour = 0;
        String prefFile;
        String percentKey;
        String timeKey;

        if (!settings.containsKey(type)) {
            // 対応する設定が無いので計算不可能
            return percent;
        }

        EmoSetting setting = (EmoSetting) settings.get(type);
        prefFile = setting.prefFile;
        percentKey = setting.percentKey;
        timeKey = setting.timeKey;
        decayPerHour = setting.decayPerHour;


        SharedPreferences pref = context.getSharedPreferences(prefFile, Context.MODE_PRIVATE);
        // With no saved data, percent starts at 0 and lastSpeakTime at 0, which skips the decay
        // block below.
        int savedPercent = pref.getInt(percentKey, 0);
        percent = savedPercent;
        lastSpeakTime = pref.getLong(timeKey, 0);

        // 基準となる時間のカレンダーを取得          
        Calendar targetCal = Calendar.getInstance();
        targetCal.setTimeInMillis(targetTime);

        // チェック対象の時間スロットを取得
        final int EVENING = 1;
        final int BREAK = 4;
        // Two hour values come from these slots: the third entry of the BREAK slot and the first
        // entry of the EVENING slot.
        int[] slot_evening = HabitExplorer.getTimeSlot(EVENING);
        int[] slot_break = HabitExplorer.getTimeSlot(BREAK);
        // 対象日の0時にする
        targetCal.set(Calendar.HOUR_OF_DAY, 0);
        // Midnight of the target day is the boundary for the emo memo counter reset below.
        targetCal.set(Calendar.MINUTE, 0);
        targetCal.set(Calendar.SECOND, 0);
        targetCal.set(Calendar.MILLISECOND, 0);

        // This method writes preferences as well as reading them: the emo memo counter and time
        // here, and the decayed percent at the end.
        SharedPreferences.Editor editor = pref.edit();
        // エモメモ登録日の判定
        long lastEmoMemoRegisterTime = pref.getLong("perf_key_emomemo_regist_lasttime", 0);
        // The first call after midnight resets the daily registration count, including when no
        // registration was ever stored. If the last speak was also before the last registration,
        // percent drops once by decayPerHour.
        if (lastEmoMemoRegisterTime < targetCal.getTimeInMillis()) {
            // 対象日を超えてたら初期化
            editor.putInt("perf_key_emomemo_regist_count", 0);
            editor.apply();

            if (lastSpeakTime < lastEmoMemoRegisterTime) {
                // デクリメント処理
                DebugLog.debugLog("DeckDao", "getEmoPercent reduce percent:" + percent);
                percent -= decayPerHour;
            }
        }

        // Type 5 records this registration after the reset check, so the first registration of a
        // day leaves the count at 1 and the second at 2. apply updates the in-memory values at
        // once, so the read below sees the reset 0.
        if (type == 5) {
            // タイプがエモメモの場合はインクリメント
            editor.putLong("perf_key_emomemo_regist_lasttime", targetTime);
            editor.putInt("perf_key_emomemo_regist_count", pref.getInt("perf_key_emomemo_regist_count", 0) + 1);
            editor.apply();
        }


        // Decay runs only when a previous time exists and the target is not before it.
        if ((0 < lastSpeakTime)
                && (targetTime >= lastSpeakTime)
        ) {
            // データが在り,期間におさまっている
            DebugLog.debugLog("DeckDao", "getEmoPercent start type:" + type + " percent:" + percent);
            // First decay: if the break-slot hour on the target day lies strictly between the last
            // speak and the target, whole hours from the last speak to that hour are removed. For
            // example, decayPerHour 1, last speak 10:00, that hour 13 and a target of 15:30 remove
            // 3.
            targetCal.set(Calendar.HOUR_OF_DAY, slot_break[2]);
            targetCal.set(Calendar.MINUTE, 0);
            targetCal.set(Calendar.SECOND, 0);
            targetCal.set(Calendar.MILLISECOND, 0);

            if ((lastSpeakTime < targetCal.getTimeInMillis()) && (targetCal.getTimeInMillis() < targetTime)) {
                // Integer division drops partial hours, so 2 h 59 min counts as 2.
                long diffHour = (targetCal.getTimeInMillis() - lastSpeakTime) / (60 * 60 * 1000);
                // 基準時刻を跨いでいれば、基準時刻までの経過時間分減らす
                percent -= Math.max(0, diffHour * decayPerHour);
                percent = Math.max(percent, 0);
            }
            DebugLog.debugLog("DeckDao", "getEmoPercent activateHour percent:" + percent);

            // Second decay: counts from the evening-slot hour instead of the last speak when the
            // last speak is before that hour and the target has reached it. For example, last
            // speak 16:00, evening hour 18 and target 21:10 give 3 hours from 18:00.
            targetCal.set(Calendar.HOUR_OF_DAY, slot_evening[0]);
            targetCal.set(Calendar.MINUTE, 0);
            targetCal.set(Calendar.SECOND, 0);
            targetCal.set(Calendar.MILLISECOND, 0);

            // 前回の発話日時が基準時刻より前なら、基準時刻を開始時間にする
            long startTime = lastSpeakTime;
            if ((lastSpeakTime < targetCal.getTimeInMillis()) && (targetCal.getTimeInMillis() <= targetTime)) {
                startTime = targetCal.getTimeInMillis();
            }
            
            long diffHour = (targetTime - startTime) / (60 * 60 * 1000);
            // 開始時間からの経過時間分減らす
            percent -= Math.max(0, diffHour * decayPerHour);
            // The value never goes below 0 after the decay steps.
            percent = Math.max(percent, 0);

            DebugLog.debugLog("DeckDao", "getEmoPercent end percent:" + percent);
            // A changed value is written, and the time key moves to the target. When the value is
            // unchanged, the stored time stays, so later decay still measures from it.
            if (savedPercent != percent) {
                editor = pref.edit();
                editor.putInt(percentKey, percent);
                editor.putLong(timeKey, targetTime);
                editor.apply();
            }
        }

        return percent;
    }

    /**
     * 保存された10,000歩達成時の歩数を返す
     * @param context コンテキスト
     * @return 歩数
     */
    public static long getTenThousandStepsCount(final Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref_file_emopercent", Context.MODE_PRIVATE);
        // Returns 0 when no count has been saved.
        return pref.getLong("pref_key_emopercent_ten_Thousand_steps_count", 0);
    }

    /**
     * 喋った回数を返す.
     * @param context コンテキスト
     * @param nowMillis 基準時刻
     * @return 喋った回数、並びは(今日のDropTalkEmo,今日,昨日)
     */
    public static  int[] getSpeakCounts(final Context context, final long nowMillis) {

        final String prefPath = "pref_file_emopercent";
        SharedPreferences pref = context.getSharedPreferences(prefPath, Context.MODE_PRIVATE);
        int nowCounts = pref.getInt("pref_key_speak_count", 0);
        long nowSpeakTime = pref.getLong("pref_key_speak_lasttime", 0);

        int dropCounts = pref.getInt("pref_key_drop_speak_count", 0);
        long dropSpeakTime = pref.getLong("pref_key_drop_speak_lasttime", 0);

        int yesterdayCounts = pref.getInt("pref_key_speak_count_yesterday", 0);
        long yesterdaySpeakTime = pref.getLong("pref_key_speak_lasttime_yesterday", 0);

        // 基準となる時間のカレンダーを取得
        Calendar eveningCal = Calendar.getInstance();
        // 返す配列　drop &　now & yesterday
        int[] result = {0, 0, 0};

        // 時間のスロットを取得
        final int EVENING = 1;
        int[] slot_evening = HabitExplorer.getTimeSlot(EVENING);
        eveningCal.setTimeInMillis(nowMillis);
        int nowHour = eveningCal.get(Calendar.HOUR_OF_DAY);
        // 基準時刻の0分0秒にする
        eveningCal.set(Calendar.MINUTE, 0);
        eveningCal.set(Calendar.SECOND, 0);
        eveningCal.set(Calendar.MILLISECOND, 0);
        // The window starts at the evening-slot hour on the target's date, or on the previous day
        // when the target hour is earlier. For example, with that hour 18, a target at 09:00 on
        // day D gives the window from D-1 18:00 to D 18:00.
        eveningCal.set(Calendar.HOUR_OF_DAY, slot_evening[0]);

        if (nowHour < slot_evening[0]) {
            // 基準時刻前なら、前日の基準時刻からとする
            eveningCal.add(Calendar.DAY_OF_MONTH, -1);
        }

        long evening = eveningCal.getTimeInMillis();
        // Fixed 24-hour spans: today is from evening up to but not including evening plus 24 h,
        // and yesterday is the 24 hours before that.
        long morning = eveningCal.getTimeInMillis() + (3600*24*1000);
        long yesterday_evening = evening - (3600*24*1000);

        final boolean todayNow = (evening <= nowSpeakTime && nowSpeakTime < morning);
        final boolean todayDrop = (evening <= dropSpeakTime && dropSpeakTime < morning);
        final boolean yesterdayNow = (yesterday_evening <= yesterdaySpeakTime && yesterdaySpeakTime < evening);

        // A count whose last time falls outside its window is reported as 0, so counts from
        // earlier days are not returned.
        if (todayNow) {
            // 今日の境界内に発話記録あり
            result[1] = nowCounts;
        }

        if (todayDrop) {
            // 今日の境界内に発話記録あり
            result[0] = dropCounts;
        }

        if (yesterdayNow) {
            // 昨日の境界内に発話記録あり
            result[2] = yesterdayCounts;
        }

        return result;
    }

    /**
     * 今日のノルマ達成したかを返却.
     * 5時基準
     * @param context コンテキスト
     * @param nowMillis 基準時刻
     * @return 達成していたらtrue
     */
    public static boolean isAchievedToday(final Context context, final long nowMillis) {
        final String prefPath = "pref_file_emopercent";
        SharedPreferences pref = context.getSharedPreferences(prefPath, Context.MODE_PRIVATE);
        boolean result = false;

        // -1, the default and the value resetDailyCounters writes, means not achieved.
        long steps = pref.getLong("pref_key_emopercent_achieve", -1);

        if (steps < 0) {
            // 登録が無い = 達成してない
            return result;
        }

        // 基準となる時間のカレンダーを取得          
        Calendar basingCal = Calendar.getInstance();
        basingCal.setTimeInMillis(nowMillis);
        // The day starts at 05:00: a target at 03:00 on day D checks D-1 05:00 to D 05:00, and one
        // at 07:00 checks D 05:00 to D+1 05:00.
        int nowHour = basingCal.get(Calendar.HOUR_OF_DAY);
        // 基準時刻を5時にする
        basingCal.set(Calendar.HOUR_OF_DAY, 5);
        basingCal.set(Calendar.MINUTE, 0);
        basingCal.set(Calendar.SECOND, 0);
        basingCal.set(Calendar.MILLISECOND, 0);

        if (nowHour < 5) {
            // 5より早ければ前日の5時からの扱いにしたい
            basingCal.add(Calendar.DAY_OF_MONTH, -1);
        }

        // 基準時刻から24時間以内か判定
        long evening = basingCal.getTimeInMillis();
        long morning = basingCal.getTimeInMillis() + (3600*24*1000);
        result = (evening <= steps  && steps < morning);
        return result;
    }


    /**
     * 今日の歩数達成した
     * @param context コンテキスト
     * @param nowMillis 基準時刻
     * @return 達成していたらtrue
     */
    public static boolean isTenThousandStepsToday(final Context context, final long nowMillis) {
        final String prefPath = "pref_file_emopercent";
        SharedPreferences pref = context.getSharedPreferences(prefPath, Context.MODE_PRIVATE);
        boolean result = false;

        // Uses the same 05:00 window as isAchievedToday, applied to the saved ten-thousand-step
        // time; -1 means none is stored.
        long tenStepTime = pref.getLong("pref_key_emopercent_ten_Thousand_steps_time", -1);

        if (tenStepTime < 0) {
            // 登録が無い = 達成してない
            return result;
        }

        // 基準となる時間のカレンダーを取得          
        Calendar basingCal = Calendar.getInstance();
        basingCal.setTimeInMillis(nowMillis);
        int nowHour = basingCal.get(Calendar.HOUR_OF_DAY);
        // 基準時刻を5時にする
        basingCal.set(Calendar.HOUR_OF_DAY, 5);
        basingCal.set(Calendar.MINUTE, 0);
        basingCal.set(Calendar.SECOND, 0);
        basingCal.set(Calendar.MILLISECOND, 0);

        if (nowHour < 5) {
            // 5時より前なら前日の5時からとする
            basingCal.add(Calendar.DAY_OF_MONTH, -1);
        }

        // 基準時刻から24時間以内か判定
        long evening = basingCal.getTimeInMillis();
        long morning = basingCal.getTimeInMillis() + (3600*24*1000);
        result = (evening <= tenStepTime  && tenStepTime < morning);
        return result;
    }

    /**
     * 日付をまたいでいたら、日付系情報をリセット
     * @param context コンテキスト
     * @param nowMillis  タイムスタンプ
     */
    public static void resetDailyCounters(final Context context, final long nowMillis) {
        SharedPreferences pref = context.getSharedPreferences("pref_file_emopercent", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        int nowCounts = pref.getInt("pref_key_speak_count", 0);
        long lastSpeakTime = pref.getLong("pref_key_speak_lasttime", 0);

        // 最終更新時間から日にちが変わっているか調べる
        Calendar lastSpeakCal = Calendar.getInstance();
        // Only the last speak time moves back a day when it is before 04:00; the current time is
        // used as is, and only day-of-month numbers are compared. For example, a last speak at
        // 02:00 on the 10th counts as the 9th, so a call on the 10th runs the reset.
        lastSpeakCal.setTimeInMillis(lastSpeakTime);

        // 4時より前は前日として扱う
        int lastHour = lastSpeakCal.get(Calendar.HOUR_OF_DAY);
        // Same 04:00 boundary that incrementSpeakCount uses for its window.
        if (lastHour < 4) {
            lastSpeakCal.add(Calendar.DAY_OF_MONTH, -1);
        }
        int lastSpeakDay = lastSpeakCal.get(Calendar.DAY_OF_MONTH);
        Calendar nowSpeakCal = Calendar.getInstance();
        nowSpeakCal.clear();
        nowSpeakCal.setTimeInMillis(nowMillis);
        int nowSpeakDay = nowSpeakCal.get(Calendar.DAY_OF_MONTH);

        DebugLog.debugLog("DeckDao", "lastDay=" + lastSpeakDay + ", lastHour="+ lastHour);
        DebugLog.debugLog("DeckDao", "todayDay=" + nowSpeakDay + ", todayHour="+ nowSpeakCal.get(Calendar.HOUR_OF_DAY));

        // On a change, the current count and time become yesterday's, the stay-out days go to 0
        // and the achievement goes to -1. pref_key_speak_count is left as it is, because
        // incrementSpeakCount restarts it when its last time falls outside the current window.
        if (lastSpeakDay == nowSpeakDay) {
            // 日にちが変わっていない → 処理不要
            return;
        } else {
            // 最後の発話記録を昨日の発話記録扱いにする
            editor.putInt("pref_key_speak_count_yesterday", nowCounts);
            editor.putLong("pref_key_speak_lasttime_yesterday", lastSpeakTime);
            // 外出日数を初期化
            editor.putInt("pref_key_stay_out_days", 0);
            // 達成記録を初期化
            editor.putLong("pref_key_emopercent_achieve", -1);
            editor.apply();
        }
    }

    /**
     * 10000歩の歩数を保存
     * @param context コンテキスト
     * @param count 歩数
     * @param targetTime 達成した時刻
     */
    public static void saveTenThousandSteps(final Context context, final long count, final long targetTime) {
        SharedPreferences pref = context.getSharedPreferences("pref_file_emopercent", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // The count and time are stored together; isTenThousandStepsToday reads only the time, and
        // getTenThousandStepsCount reads only the count.
        editor.putLong("pref_key_emopercent_ten_Thousand_steps_count", count);
        editor.putLong("pref_key_emopercent_ten_Thousand_steps_time", targetTime);
        editor.apply();
    }

    /**
     * 本日のノルマを達成した時刻を保存
     * @param context コンテキスト
     * @param targetTime 達成した時刻
     */
    public static void saveAchieve(final Context context, final long targetTime) {
        SharedPreferences pref = context.getSharedPreferences("pref_file_emopercent", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // Overwrites any earlier achievement time; isAchievedToday compares it with the current
        // 05:00 window.
        editor.putLong("pref_key_emopercent_achieve", targetTime);
        editor.apply();
    }

    /**
     * エモぱーせんとの保存
     * @param context コンテキスト
     * @param percent パーセント
     * @param type エモぱーせんとの種類
     * @param targetTime タイムスタンプ
     */
    private static void setEmoPercent(final Context context
            , final int percent
            , final int type
            , final long targetTime) {

        String prefFile;
        String percentKey;
        String timeKey;
        int up = 0;
        int maxPercent = 0;

        // Unknown types write nothing.
        if (!settings.containsKey(type)) {
            // 対応する設定が無い
            return;
        }

        EmoSetting setting = (EmoSetting) settings.get(type);
        prefFile = setting.prefFile;
        percentKey = setting.percentKey;
        timeKey = setting.timeKey;
        up = setting.upStep;
        maxPercent = setting.maxPercent;
        SharedPreferences pref = context.getSharedPreferences(prefFile, Context.MODE_PRIVATE);

        // getEmoPercent has already incremented the count in the same onEmoSpeak call. So only the
        // first registration of a day, at count 1, raises the value; the second sees 2 and returns
        // without writing.
        if (type == 5) {
            // 当日のエモメモ登録が2回を超えていれば上昇させない
            int emoMemoCnt = pref.getInt("perf_key_emomemo_regist_count", 0);
            if (1 < emoMemoCnt) {
                DebugLog.debugLog("DeckDao", "setEmoper type:" + type + " percent:" + percent + " up:" + 0);
                return;
            }
        }
        // Adds the type's step and caps the result at its maximum: 9 + 3 with maximum 10 stores
        // 10, and type 4's step of -5 lowers the value by 5.
        final int newpercent = Math.min(percent + up, maxPercent);
        DebugLog.debugLog("DeckDao", "setEmoper type:" + type + " percent:" + newpercent + " up:" + up);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(percentKey, newpercent);
        // The time key is refreshed too, so the next getEmoPercent decays from this moment.
        editor.putLong(timeKey, targetTime);
        editor.apply();
    }

    /**
     * 外出時間を更新
     * @param context コンテキスト
     * @param isOut trueなら外出日数を更新、falseなら外出開始時刻を保存
     * @param targetTime 時刻
     */
    public static void updateGoOutTime(final Context context,
            final boolean isOut,
            final long targetTime) {
        SharedPreferences pref = context.getSharedPreferences("pref_file_emopercent", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        if (isOut) {
            long startGoOutTime = pref.getLong("pref_key_goout_time", 0);
            // Stores whole days since the saved start, e.g. 50 hours gives 2; when no start is
            // stored (0), nothing is written.
            if (0 < startGoOutTime) {
                // 開始時刻からの日数を保存
                int outDayNum = (int)((targetTime - startGoOutTime) / (1000 * 60 * 60 * 24));
                editor.putInt("pref_key_stay_out_days", outDayNum);
            }

        } else {
            // 開始時間を保存
            editor.putLong("pref_key_goout_time", targetTime);
        }
        editor.apply();
    }

    /**
     * エモ発話時の追加処理
     * @param context コンテキスト
     * @param now 発話時間
     * @param categoryName エモの名前
     * @param type 音声タイプ
     * @param isLatest 通常発話の種類の判定に使うフラグ
     */
    public static void onEmoSpeak(final Context context
                        , final long now
                        , final String categoryName
                        , final int type
                        , final boolean isLatest
    ) {
        /** 本クラスのtag文字列 */
        final String TAG = "DeckDao";
        DebugLog.debugLog(TAG, "categoryName:" + categoryName + ", flag:" + type);

        PreferenceStore pref = new PreferenceStore(context);
        if (!pref.isEmoparEnabled() || pref.isEmoparAvailable()) {
            DebugLog.debugLog(TAG, "Emopa is not ON");
            return;
        }

        // Only categories whose name ends in "Emo" are handled, and null is ignored.
        if (categoryName == null) return;
        if (!categoryName.endsWith("Emo")) return;

        // 通常発話なら発話回数をカウント
        if (type == 0) {
            // Only type 0 counts as a speak, and DropTalkEmo goes to its own counter.
            incrementSpeakCount(context, categoryName, now);
        }

        // 増減する種類の判定
        int emopar = 1;
        if (type == 0) {
            if (GreetingPlanner.greetingEmoNames.contains(categoryName)) {
                // 挨拶の場合
                emopar = 0;
            } else if(categoryName.equals("DropTalkEmo")) {
                // 減少
                emopar = 4;
            } else if(categoryName.equals("EmoMemoRegistEmo")) {
                // エモメモの登録報告
                emopar = 5;
            } else if (!isLatest) {
                // 通常エモ
                emopar = 2;
            }
        } else if (type == 1) {
            // エモコメント
            emopar = 3;
        } else {
            // 対象外
            return;
        }

        // エモぱーせんとをもってきて+してSave
        final int newpercent = getEmoPercent(context, emopar, now);        
        // The decayed value is read first and the step is added on top; getEmoPercent also updates
        // the emo memo counter that setEmoPercent checks for type 5.
        setEmoPercent(context, newpercent, emopar, now);
    }

    /**
     * 発話回数のカウント<br>
     * 「DropTalkEmo」は別のキーでカウントする
     * @param context コンテキスト
     * @param categoryName 発話したエモのカテゴリ名
     * @param nowMillis タイムスタンプ
     */
    private static void incrementSpeakCount(
        final Context context
        , final String categoryName
        , final long nowMillis) {
        final String prefPath = "pref_file_emopercent";
        SharedPreferences pref = context.getSharedPreferences(prefPath, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        String countpropName = "pref_key_speak_count";
        String lasttimePropName = "pref_key_speak_lasttime";
        // DropTalkEmo uses separate count and time keys, and getSpeakCounts reports them as the
        // first entry.
        if (categoryName.equals("DropTalkEmo")) {
            countpropName = "pref_key_drop_speak_count";
            lasttimePropName = "pref_key_drop_speak_lasttime";
        }

        int count = 0;

        // 基準時間のセット
        Calendar starCal = Calendar.getInstance();
        starCal.setTimeInMillis(nowMillis);
        int nowHour = starCal.get(Calendar.HOUR_OF_DAY);
        // 0分0秒にする
        starCal.set(Calendar.MINUTE, 0);
        starCal.set(Calendar.SECOND, 0);
        starCal.set(Calendar.MILLISECOND, 0);

        // The window starts at 04:00, on the previous day when the speak is before 04:00; for
        // example, a speak at 02:00 on day D uses D-1 04:00.
        if (nowHour < 4) {
            // 4時より前なら、前日の4時から
            starCal.add(Calendar.DAY_OF_MONTH, -1);
        }

        // 基準時間を4時とする
        starCal.set(Calendar.HOUR_OF_DAY, 4);
        long basingDate = starCal.getTimeInMillis();
        // 前回の発話日時を取得 初期値
        long lastHappyTime = pref.getLong(lasttimePropName, 0);
        // A previous time within 24 h of that 04:00 continues the count; anything else, including
        // no stored time, restarts it at 1. For example, a last speak at 23:00 yesterday and a new
        // one at 02:00 continue, since both fall after yesterday's 04:00.
        if (0 < lastHappyTime){
            // 基準日時と比較
            if (basingDate <= lastHappyTime && lastHappyTime < basingDate + (3600*24*1000)) {
                // 基準日時から24時間以内
                count = pref.getInt(countpropName, 0);
            }
        }
        count++;
        editor.putInt(countpropName, count);
        // The time is stored on every speak; getSpeakCounts reads it for this key pair, and
        // resetDailyCounters for the plain speak key.
        editor.putLong(lasttimePropName, nowMillis);
        editor.apply();
    }
}
