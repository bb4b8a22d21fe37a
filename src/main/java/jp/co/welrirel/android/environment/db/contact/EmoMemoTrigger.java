/*
 * Holds constants for the startup-type emo memo flag: its listener type, parameter names for
 * screen on and off, an event type key, a duplicate-event guard time in milliseconds, a preference
 * key and home state codes.
 */
package jp.co.welrirel.android.environment.db.contact;

/**
 * 起動型エモメモフラグ情報.<br>
 */
public final class EmoMemoTrigger {
    public static final String LISTENER_TYPE = "EmoMemoTrigger";
    // 起動型エモメモフラグのパラメータ名
    public static final String PARAM_ENABLE_SCREEN_ON = "ParamEmoMemoEnableScreenOn";
    public static final String PARAM_ENABLE_SCREEN_OFF = "ParamEmoMemoEnableScreenOff";

    /**
     * Key under which the event type travels; LISTENER_TYPE_HABIT below is a listener type value,
     * not a key.
     */
    public static final String KEY_EVENT_TYPE = "EventType";
    public static final String LISTENER_TYPE_HABIT = "Habit";

    // イベント重複防止時間
    public static final int DURATION_GUARD_EVENT_DUPLICATE = 2000; //ms

    public static final int NOTIFY_PREFER_EMOMEMO_ON = 2;

    public static final String EMOMEMO_PREFER_ON = "KEY_EMOMEMO_PREFER_ON";

    /**
     * Home state codes: 0 at home, 1 away from home.
     */
    public static final int IN_HOME = 0;
    public static final int OUT_HOME = 1;


    /**
     * Private constructor; the class is never instantiated.
     */
    private EmoMemoTrigger() {
    }
}
