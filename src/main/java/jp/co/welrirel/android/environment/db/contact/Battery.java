package jp.co.welrirel.android.environment.db.contact;

/**
 * Battery.
 *
 * */
public class Battery {

    /** 通知タイプ. */
    public static final String LISTENER_TYPE = "Battery";

    /** ロボットの状態をインテントバンドルに入れる際のキー. */
    public static final String BUNDLE_KEY_BATTERY_LEVEL = "keyBatteryLevel";

    /** ロボットの状態をインテントバンドルに入れる際のキー. */
    public static final String BUNDLE_KEY_EVENT_TYPE = "event_type";

    /** Bundleに入れる際のキー. */
    public static final String BUNDLE_KEY_LASTUPDATE = "lastupdate";

    /** ユーティリティリークファイル用キー：前回充電完了時間. */
    public static final String KEY_LAST_CHARGE = "KeyLastCharge";

    /** 電池残量減少イベント. */
    public static final int EVENT_LOW_BATTERY = 3;

    /** 充電クレードル接続. */
    public static final int EVENT_CONNECTED = 1;
    /** 充電クレードル未接続. */
    public static final int EVENT_DISCONNECTED = 2;
    /** 充電完了. */
    public static final int EVENT_CHARGE_COMPLETE = 4;
}
