package jp.co.welrirel.android.environment.db.contact;

/**
 * 電話間呼び出し用.
 */
public class CallTrigger {
    /** 未接続イベント. */
    public static final int STATE_IDLE = 0;
    /** 着信状態. */
    public static final int STATE_RINGING = 1;
    /** 通話中. */
    public static final int STATE_OFFHOOK = 2;

    /** 再登録. */
    public static final int REQUEST_REREGIST = 1;

    /** Intentに格納される通話状態のキー. */
    public static final String KEY_STATE = "callState";

    /** Intentに格納される電話番号のキー. */
    public static final String KEY_NAME = "callName";

    /** Intentに格納される実行する処理のキー. */
    public static final String PARAM_KEY_REQUEST = "paramRequest";

    /** 通知タイプ. */
    public static final String LISTENER_TYPE = "CallTrigger";
}
