/*
 * Holds only constants for habit handling, with no state and no behavior: listener type tags, an
 * Intent action name, action keys used inside the habit service, Bundle and storage keys, and the
 * CLOCK_ID_INTERVAL counter step, the one numeric value. Four of the action keys,
 * HABIT_ACTION_IN_HOME, HABIT_ACTION_OUT_HOME, HABIT_ACTION_IN_OFFICE and HABIT_ACTION_OUT_OFFICE,
 * are the strings HabitData compares by equals to choose which temporary time slot to read or
 * write. Changing their text therefore changes which calls match there. Callers that store values
 * under the old text will also stop finding them.
 */
package jp.co.welrirel.android.environment.db.contact;

/**
 *
 * 習慣一覧
 *
 */
public final class Habit {

    /**
     * The constructor is private and the class is final, so Habit can be neither instantiated nor
     * subclassed. Every member is reached statically, for example Habit.HABIT_ACTION_OUT_HOME.
     */
    private Habit() {

    }

    /** パラメータキーのプレフィックス */
    public static final String PARAM_KEY_HABIT_PREFIX = "HABIT_";

    /** Listenerリスナー登録時に付与するtype */
    public static final String LISTENER_TYPE = "Habit";
    /** Listenerリスナー登録時に付与するtype */
    public static final String LISTENER_TYPE_WAKEUP = "Wakeup";
    /** Listenerリスナー登録時に付与するtype */
    public static final String LISTENER_TYPE_ACTIVATE = "Activate";

    /** 習慣Intentアクション */
    public static final String ACTION_HABIT = "Habit";

    // 習慣サービス内部使用

    /** 習慣イベント起動時のactionキー */
    public static final String HABIT_ACTION_ACTIVATE = "action_activate";

    /** 睡眠判定起動時のactionキー */
    public static final String HABIT_ACTION_DEACTIVATE = "action_deactivate";

    /** 外出習慣判定時のactionキー */
    public static final String HABIT_ACTION_OUT_HOME = "action_out_home";

    /** 隙間時間学習語句表示時のactionキー */
    public static final String HABIT_ACTION_CHARGE_START = "charge_start";

    /** 隙間時間学習語句の記録の除外判定(充電停止) */
    public static final String HABIT_ACTION_CHARGE_STOP = "charge_stop";

    /** 隙間時間学習語句の記録の除外判定(バッテリー残量少) */
    public static final String HABIT_ACTION_CHARGE_LOW = "charge_low";

    /** 隙間時間学習語句の記録の除外判定(充電完了) */
    public static final String HABIT_ACTION_CHARGE_COMPLETED = "charge_completed";

    /** 隙間時間学習語句の記録の除外判定(アラーム停止) */
    public static final String HABIT_ACTION_ALARM_STOP = "alarm_stop";

    /** 隙間時間学習語句の記録の除外判定(グリップセンサー検出) */
    public static final String HABIT_ACTION_GRIP_HANDSET = "grip_handset";

    /** 隙間時間学習語句の記録の除外判定(グリップセンサー解除) */
    public static final String HABIT_ACTION_RELEASE_HANDSET = "release_handset";

    /** 隙間時間学習語句の記録の除外判定(ホームキー押下) */
    public static final String HABIT_ACTION_HOME_KEY = "home_key";

    /** 在宅判定時のactionキー **/
    public static final String HABIT_ACTION_IN_HOME = "action_in_home";

    /** 離社判定時のactionキー */
    public static final String HABIT_ACTION_OUT_OFFICE = "action_out_office";

    /** 隙間時間学習語句の記録の除外判定(音声ウェイクアップ) */
    public static final String HABIT_ACTION_VOICE_WAKEUP = "voice_wakeup";

    /** 隙間時間学習語句の記録の除外判定(画面がオン) */
    public static final String HABIT_ACTION_SCREEN_ON = "screen_on";

    /** 画面オフ時のactionキー **/
    public static final String HABIT_ACTION_SCREEN_OFF = "screen_off";

    /** 隙間時間学習語句の記録の除外判定(端末が振動) */
    public static final String HABIT_ACTION_VELLANIX_MOVE = "vellanix_move";

    /** 隙間時間学習語句の記録の除外判定(端末が停止) */
    public static final String HABIT_ACTION_VELLANIX_STOP = "vellanix_stop";

    /** 出社判定時のactionキー **/
    public static final String HABIT_ACTION_IN_OFFICE = "action_in_office";

    /** Bundleキー 起床時刻 */
    public static final String BUNDLE_KEY_WAKEUP_TIME = "KeyWakeupTime";
    /** Bundleキー 就寝時刻 */
    public static final String BUNDLE_KEY_SLEEP_TIME = "KeySleepTime";

    /** アクティベート/デアクテベート判定を保存するキー */
    public static final String KEY_IS_ACTIVATE = "KeyIsActivate";

    /**
     * 時計アプリのWAKEUPカウンタ増分値
     */
    public static final int CLOCK_ID_INTERVAL = 5;

}
