/*
 * Persists habit-tracking state through static SharedDataStore calls, one value per key, where
 * each key is "habit_data_" joined to a suffix constant, e.g. "habit_data_cand_sleep".
 * setCandidateTime writes a candidate time and its trigger string together, and getCandidateTime
 * and getCandidateTrigger read them back separately, all keyed by the int type codes 2, 3, 4 and
 * 6. Temporary in/out times for home and office are keyed instead by Habit action strings.
 * Recording an out-home time also clears the in-office flag that setIsInOffice and isInOffice
 * share. The threshold getters return fixed millisecond constants and touch no storage.
 */
package jp.co.welrirel.android.environment.db.contact;

import app.db.SharedDataStore;

import android.content.Context;

/**
 * 習慣管理の各種データ保存を行うクラスです
 *
 */
public class HabitData {
    /**
     * Joined in front of every suffix below to form the real storage key, so changing it means
     * values saved under the old keys are no longer read.
     */
    private static final String PREF_NAME = "habit_data_";
    // 帰宅後の発話を有効にするかを示すキー
    private static final String PREF_FLAG_SPEAKAFTERGOBACKHOME = "flag_speakaftergobackhome";
    // 暗黙的判定(睡眠)の候補時刻・トリガーを設定・取得するキー
    private static final String PREF_CAND_SLEEP = "cand_sleep";
    /**
     * Trigger string kept beside the sleep candidate time; setCandidateTime writes both for type 4
     * and getCandidateTrigger reads this one back.
     */
    private static final String PREF_CAND_TRIG_SLEEP = "cand_trig_sleep";

    // 暗黙的判定(出社)の候補時刻・トリガーを設定・取得するキー
    private static final String PREF_CAND_ARRIVEOFFICE = "cand_arriveoffice";
    private static final String PREF_CAND_TRIG_ARRIVEOFFICE = "cand_trig_arriveoffice";

    // 暗黙的判定(帰宅)の候補時刻・トリガーを設定・取得するキー
    private static final String PREF_CAND_GOBACKHOME = "cand_gobackhome";
    private static final String PREF_CAND_TRIG_GOBACKHOME = "cand_trig_gobackhome";

    // 暗黙的判定(外出)の候補時刻・トリガーを設定・取得するキー
    private static final String PREF_CAND_GOOUTHOME = "cand_goouthome";
    private static final String PREF_CAND_TRIG_GOOUTHOME = "cand_trig_goouthome";

    // 会社にいるかのFlag
    private static final String PREF_FLAG_INOFFICE = "frag_inoffice";


    // 外出可能との判定を行った日時を保存するキー値
    private static final String PREF_PERM_OUTHOME = "perm_outhome";

    /**
     * Longest time away from home, written by setGoOutMaxTime and read by getGoOutMaxTime with -1
     * passed as the fallback.
     */
    private static final String PREF_GOOUTMAX = "gooutmax";

    /**
     * One temporary slot per Habit action key; setTemporaryHabitTime and getTemporaryHabitTime
     * pick the slot by comparing the key string.
     */
    private static final String PREF_TEMP_OUTHOME = "temp_outhome";
    private static final String PREF_TEMP_INHOME = "temp_inhome";
    private static final String PREF_TEMP_OUTOFFICE = "temp_outoffice";
    private static final String PREF_TEMP_INOFFICE = "temp_inoffice";

    private static final String PREF_TEMP_NOTIF_AFTERWAKEUP = "temp_notif_afterwakeup";
    private static final String PREF_TEMP_NOTIF_BEFOREGOOUT = "temp_notif_beforegoout";
    private static final String PREF_TEMP_NOTIF_AFTERGOBACK = "temp_notif_aftergoback";
    private static final String PREF_TEMP_NOTIF_BEFORESLEEP = "temp_notif_beforesleep";

    /**
     * 60 × 60 × 1000 = 3,600,000 ms, computed in int (it fits) and then widened to long.
     */
    private static final long HOUR_TIME = 60 * 60 * 1000;
    private static final long MINUTE_TIME = 60 * 1000;

    // 共通
    private static final long OFFICE_TIME_THRESHOLD = HOUR_TIME;
    /**
     * 30 × 60,000 = 1,800,000 ms, the value getThresholdOutHome returns.
     */
    private static final long OUT_HOME_THRESHOLD = MINUTE_TIME * 30;
    private static final long GO_OUT_TIME_THRESHOLD = HOUR_TIME;


    /**
     * 候補時刻を取得します。
     *
     * @param context コンテキスト
     * @param type タイプ(2:外出、3:帰宅、4:睡眠、6:出社)
     * @return 設定された時間。未設定の場合は-1が戻る。
     */
    public static long getCandidateTime(Context context, int type) {
        // -1 is both the fallback for an unset time and the result for any type other than 2, 3, 4
        // or 6, so callers cannot tell an unknown type from an unset one.
        long ret = -1;

        switch (type) {
        case 2:
            ret = SharedDataStore.getLong(context, PREF_NAME + PREF_CAND_GOOUTHOME, -1);
            break;
        case 3:
            ret = SharedDataStore.getLong(context, PREF_NAME + PREF_CAND_GOBACKHOME, -1);
            break;
        case 4:
            ret = SharedDataStore.getLong(context, PREF_NAME + PREF_CAND_SLEEP, -1);
            break;
        case 6:
            ret = SharedDataStore.getLong(context, PREF_NAME + PREF_CAND_ARRIVEOFFICE, -1);
            break;
        // An unknown type, e.g. 5, performs no lookup and returns -1.
        default:
            ret = -1;
            break;
        }

        return ret;
    }

    /**
     * 候補時刻（ミリ秒）とそのトリガーを設定します<br>
     *
     * @param context
     *            コンテキスト
     * @param type
     *            タイプ(2:外出、3:帰宅、4:睡眠、6:出社)
     * @param time
     *            設定する時間
     * @param trigger
     *            検出したイベントキーワード
     */
    public static void setCandidateTime(Context context, int type, long time, String trigger) {

        // Each listed type stores its time and trigger in the same call, so after a call both
        // values come from that call; any other type writes nothing.
        switch (type) {
        case 2:
            SharedDataStore.putLong(context, PREF_NAME + PREF_CAND_GOOUTHOME, time);
            SharedDataStore.putString(context, PREF_NAME + PREF_CAND_TRIG_GOOUTHOME, trigger);
            break;
        case 3:
            SharedDataStore.putLong(context, PREF_NAME + PREF_CAND_GOBACKHOME, time);
            SharedDataStore.putString(context, PREF_NAME + PREF_CAND_TRIG_GOBACKHOME, trigger);
            break;
        case 4:
            SharedDataStore.putLong(context, PREF_NAME + PREF_CAND_SLEEP, time);
            SharedDataStore.putString(context, PREF_NAME + PREF_CAND_TRIG_SLEEP, trigger);
            break;
        case 6:
            SharedDataStore.putLong(context, PREF_NAME + PREF_CAND_ARRIVEOFFICE, time);
            SharedDataStore.putString(context, PREF_NAME + PREF_CAND_TRIG_ARRIVEOFFICE, trigger);
            break;
        default:
            break;
        }

    }


    /**
     * 候補時刻のトリガーを取得します<br>
     *
     * @param context
     *            コンテキスト
     * @param type
     *            タイプ(2:外出、3:帰宅、4:睡眠、6:出社)
     * @return 候補時刻を示すキーワード。未設定の場合は空文字が戻る
     */
    public static String getCandidateTrigger(Context context, int type) {
        // The empty string plays the same role that -1 plays in getCandidateTime: it is the
        // fallback for an unset trigger and the result for an unknown type.
        String ret = "";

        switch (type) {
        case 2:
            ret = SharedDataStore.getString(context, PREF_NAME + PREF_CAND_TRIG_GOOUTHOME, "");
            break;
        case 3:
            ret = SharedDataStore.getString(context, PREF_NAME + PREF_CAND_TRIG_GOBACKHOME, "");
            break;
        case 4:
            ret = SharedDataStore.getString(context, PREF_NAME + PREF_CAND_TRIG_SLEEP, "");
            break;
        case 6:
            ret = SharedDataStore.getString(context, PREF_NAME + PREF_CAND_TRIG_ARRIVEOFFICE, "");
            break;
        default:
            break;
        }
        return ret;
    }

    /**
     * 会社近辺にいるかの状態を設定する<br>
     *
     * @param context
     *            コンテキスト
     * @param isinOffice
     *            会社近辺ならtrue
     */
    public static void setIsInOffice(Context context, boolean isinOffice) {
        // Within this class, only this method can set the flag to true; setTemporaryHabitTime only
        // resets it to false, on the out-home key.
        SharedDataStore.putBoolean(context, PREF_NAME + PREF_FLAG_INOFFICE, isinOffice);
    }

    /**
     * 最後に「会社にいる」と判定された内容を返す
     *
     * @param context
     *            コンテキスト
     * @return 会社内と判定されていた場合は、trueが戻る。<br> 未定もしくは会社外と判定されている場合は、falseが戻る
     */
    public static boolean isInOffice(Context context) {
        // false is passed as the fallback, so a flag that was never set reads as not in office.
        return SharedDataStore.getBoolean(context, PREF_NAME + PREF_FLAG_INOFFICE, false);
    }

    /**
     * 会社を離れたと判定する時間のTHRESHOLDを返す(msで戻る)
     *
     * @return 判定時間のTHRESHOLD
     */
    public static long getThresholdOfficeTime() {
        return OFFICE_TIME_THRESHOLD;
    }

    /**
     * 家を離れたと判定する時間のTHRESHOLDを返す(msで戻る)
     *
     * @return 判定時間のTHRESHOLD
     */
    public static long getThresholdOutHome() {
        return OUT_HOME_THRESHOLD;
    }

    /**
     * 外出可能時刻を設定する<br>
     *
     * @param context
     *            コンテキスト
     * @param time
     *            外出可能と判定を行った時刻
     */
    public static void setOutHomePermTime(Context context, long time) {
        // 最後の外出可能な時刻を保存する
        SharedDataStore.putLong(context, PREF_NAME + PREF_PERM_OUTHOME, time);

    }

    /**
     * 外出可能時刻を取得する<br>
     *
     * @param context
     *            コンテキスト
     * @return 外出可能と判定を行った時刻。未設定の場合は-1
     */
    public static long getOutHomePermTime(Context context) {
        //　最後に外出可能と判定された時刻を戻す
        return SharedDataStore.getLong(context, PREF_NAME + PREF_PERM_OUTHOME, -1);
    }

    /**
     * 外出判定の参照値（ms）を返す
     *
     * @return Threshold値
     */
    public static long getThresholdGoOutTime() {
        return GO_OUT_TIME_THRESHOLD;
    }


    /**
     * 外出時の最長の外出時間を保存するMETHOD<br>
     *
     * @param context
     *            コンテキスト
     * @param time
     *            外出最長時間
     */
    public static void setGoOutMaxTime(Context context, long time) {
        // The time is stored as given, with no comparison against the saved maximum, so the caller
        // decides whether it is longer.
        SharedDataStore.putLong(context, PREF_NAME + PREF_GOOUTMAX, time);
    }

    /**
     * 外出時の最長の外出時間を取得する
     *
     * @param context
     *            コンテキスト
     * @return 最も長く外出していた時間<br>
     *         未設定の場合は-1
     */
    public static long getGoOutMaxTime(Context context) {
        return SharedDataStore.getLong(context, PREF_NAME + PREF_GOOUTMAX, -1);
    }

    /**
     * 在宅・外出・出社・離社の一時判定時刻を設定します<br>
     * 外出の場合は会社にいる状態も解除します<br>
     *
     * @param context
     *            コンテキスト
     * @param actionkey
     *            判定のactionキー
     * @param time
     *            設定する時刻
     */
    public static void setTemporaryHabitTime(Context context, String actionkey, long time) {
        // actionkey must be non-null because equals is called on it. A key that matches none of
        // the four branches stores nothing.
        if (actionkey.equals(Habit.HABIT_ACTION_IN_HOME)) {
            SharedDataStore.putLong(context, PREF_NAME + PREF_TEMP_INHOME, time);
        } else if (actionkey.equals(Habit.HABIT_ACTION_OUT_HOME)) {
            // This branch also writes false to the flag isInOffice reads. isInOffice then returns
            // false until setIsInOffice(true) is called.
            SharedDataStore.putLong(context, PREF_NAME + PREF_TEMP_OUTHOME, time);
            // 会社からデタッチ
            SharedDataStore.putBoolean(context, PREF_NAME + PREF_FLAG_INOFFICE, false);
        } else if (actionkey.equals(Habit.HABIT_ACTION_IN_OFFICE)) {
            // Unlike the out-home branch, storing an in-office time leaves the in-office flag
            // untouched.
            SharedDataStore.putLong(context, PREF_NAME + PREF_TEMP_INOFFICE, time);
        } else if (actionkey.equals(Habit.HABIT_ACTION_OUT_OFFICE)) {
            SharedDataStore.putLong(context, PREF_NAME + PREF_TEMP_OUTOFFICE, time);
        }

    }

    /**
     * 帰宅後の発話を有効にするかのフラグを保存します
     *
     * @param context コンテキスト
     * @param flag 有効にする場合true
     */
    public static void setEnableSpeakAfterGoBackHome(Context context, boolean flag) {
        SharedDataStore.putBoolean(context, PREF_NAME +  PREF_FLAG_SPEAKAFTERGOBACKHOME, flag);
    }
    
    /**
     * Reads the flag saved by setEnableSpeakAfterGoBackHome. false is the fallback, so speaking
     * after returning home stays off until it is enabled.
     */
    public static boolean getEnableSpeakAfterGoBackHome(Context context) {
        return SharedDataStore.getBoolean(context, PREF_NAME +  PREF_FLAG_SPEAKAFTERGOBACKHOME, false);
    }

    /**
     * 在宅・外出・出社・離社の一時判定時刻を取得します<br>
     *
     * @param context
     *            コンテキスト
     * @param actionkey
     *            判定のactionキー
     * @return 設定された時刻。未設定もしくは該当しないキーの場合は-1
     */
    public static long getTemporaryHabitTime(Context context, String actionkey) {
        // Uses the same branching as setTemporaryHabitTime. For example,
        // Habit.HABIT_ACTION_OUT_OFFICE reads "habit_data_temp_outoffice", any other key returns
        // -1 without a lookup, and a null key throws NullPointerException.
        long ret = -1;

        if (actionkey.equals(Habit.HABIT_ACTION_IN_HOME)) {
            ret = SharedDataStore.getLong(context, PREF_NAME + PREF_TEMP_INHOME, -1);
        } else if (actionkey.equals(Habit.HABIT_ACTION_OUT_HOME)) {
            ret = SharedDataStore.getLong(context, PREF_NAME + PREF_TEMP_OUTHOME, -1);
        } else if (actionkey.equals(Habit.HABIT_ACTION_IN_OFFICE)) {
            ret = SharedDataStore.getLong(context, PREF_NAME + PREF_TEMP_INOFFICE, -1);
        } else if (actionkey.equals(Habit.HABIT_ACTION_OUT_OFFICE)) {
            ret = SharedDataStore.getLong(context, PREF_NAME + PREF_TEMP_OUTOFFICE, -1);
        }

        return ret;

    }
}
