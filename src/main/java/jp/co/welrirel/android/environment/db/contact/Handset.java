/*
 * Gathers the constants that hardware-sensor code shares: listener type tags, Bundle and status
 * keys, integer state values and embedded parameter names, with no state and no behavior. Clam and
 * grip states are each a pair of ints, 1 for closed or gripped and 0 for open or released, keyed
 * by STATUS_KEY_CLAM_STATE and KEY_GRIP_STATE. The PutDown mode under BUNDLE_KEY_PUTDOWN_MODE is 0
 * for normal or 1 for oscillation. PARAM_OSCILLATION_MODE and PARAM_OSCILLATION_CLIENT name the
 * parameters tied to that mode. The four gradient values are plain ints that carry no unit in this
 * code.
 */
package jp.co.welrirel.android.environment.db.contact;

/**
 *
 * ハードウェア情報管理 Handset
 */
public final class Handset {
    /** Listenerリスナー登録時に付与するtype */
    public static final String LISTENER_TYPE = "Handset";
    /** Listenerリスナー登録時に付与するtype(COVER_CLOSE) */
    public static final String LISTENER_TYPE_CLAM = "Clam";
    /** Listenerリスナー登録時に付与するtype(GRIP) */
    public static final String LISTENER_TYPE_GRIP = "Grip";
    /** Listenerリスナー登録時に付与するtype（PUT_DOWN) */
    public static final String LISTENER_TYPE_PUTDOWN = "PutDown";
    /** Listenerリスナー登録時に付与するtype(DROP) */
    public static final String LISTENER_TYPE_DROP = "Drop";
    /** Listenerリスナー登録時に付与するtype Home Key */
    public static final String LISTENER_TYPE_HOME_KEY = "HomeKey";
    /** Listenerリスナー登録時に付与するtype Voice Wake Up */
    public static final String LISTENER_TYPE_VOICE_WAKEUP = "TormeVan";
    /** Listenerリスナー登録時に付与するtype Shake*/
    public static final String LISTENER_TYPE_SHAKE = "Shake";

    /** EXTRA Putdown */
    public static final String TYPE_PUTDOWN = "TypePutdown";

    /** クラムのVALUE(クローズ1) */
    public static final int CLAM_STATE_CLOSE = 1;
    /** クラムのVALUE(オープン0) */
    public static final int CLAM_STATE_OPEN = 0;
    /** クラムセンサ状態 Bundleキー */
    public static final String STATUS_KEY_CLAM_STATE = "KeyClamState";

    /** グリップ押下値 */
    public static final int GRIP_STATE_GRIP = 1;
    /** グリップ開放値 */
    public static final int GRIP_STATE_RELEASE = 0;
    /** 現在のグリップ状態取得するキー */
    public static final String KEY_GRIP_STATE = "KeyGripState";

    /** PutDownモードのBundleキー値 */
    public static final String BUNDLE_KEY_PUTDOWN_MODE = "KeyPutDownMode";

    /** 通常のPutDown処理 */
    public static final int PUTDOWN_MODE_NORMAL = 0;
    /** oscillationモードのPutDown処理 */
    public static final int PUTDOWN_MODE_OSCILLATION = 1;

    /** 水平判定の傾きマージン */
    public static final int GRADIENT_HORIZONTAL_MARGIN = 5;
    /** 水平判定の傾きしきい値 */
    public static final int GRADIENT_HORIZONTAL_THRESHOLD = 30;
    /** 非水平判定の傾きマージン */
    public static final int GRADIENT_NEVER_HORIZONTAL_MARGIN = 10;
    /** 非水平判定の傾きしきい値 */
    public static final int GRADIENT_NEVER_HORIZONTAL_THRESHOLD = 4;

    /** oscillationトピックの有無を示すキー */
    public static final String KEY_OSCILLATION_TOPIC_EXIST = "key_oscillation_topic_exist";

    /** Statusキーにアタッチするダンプ情報 */
    public static final String STATUS_KEY_OSCILLATION_DUMP = "KeyOscillationDump";

    /** 埋め込みパラメータ oscillation を有効化するキー名 */
    public static final String PARAM_OSCILLATION_MODE = "HandsetParamOscillationMode";

    /** 埋め込みパラメータ 起動したクライアントを示す */
    public static final String PARAM_OSCILLATION_CLIENT = "HandsetParamOscillationClient";


    /**
     * The private constructor, together with the final class, keeps Handset from being
     * instantiated or subclassed, so every member is used statically.
     */
    private Handset() {

    }

}
