package jp.co.welrirel.android.environment.db.contact;

/**
 *
 * ヘッドセット状態の定義
 *
 */
public final class Headset {
    /** Listenerリスナーに付与するtype値(ヘッドセット状態のリスナーであることを示す) */
    public static final String LISTENER_TYPE = "Headset";

    /** Bundleキー ヘッドセットプラグ状態 */
    public static final String KEY_HEADSET_PLUGSTATE = "KeyHeadsetPlugState";
    /** Bundleキー ヘッドセットタイプ */
    public static final String KEY_HEADSET_TYPE = "KeyHeadsetType";
    /** Bundleキー ヘッドセットマイク付きか */
    public static final String KEY_HEADSET_MIC_STATE = "KeyHeadsetMicState";

    /** generic wired 有線ヘッドセットタイプ */
    public static final int TYPE_WIRED = 0;
    /** BT A2DPヘッドセットタイプ */
    public static final int TYPE_A2DP = 1;

    /** ヘッドフォン状態 抜けている */
    public static final int STATE_DISCONNECT = 0;
    /** ヘッドフォン状態 接続している */
    public static final int STATE_CONNECT = 1;

    /**
     * Constants only. TYPE_WIRED and STATE_DISCONNECT are both 0, so a missing int read with a
     * default of 0 looks like a wired, disconnected headset.
     */
    private Headset() {
    }

}
