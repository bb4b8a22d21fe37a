package jp.co.welrirel.android.environment.db.contact;

/**
 * ウェイクアップワード認識のリスナクラス。
 */
public final class TormeVanTrigger {
    /**
     * ウェイクアップワード認識のリスナタイプを表す文字列
     */
    public static final String LISTENER_TYPE = "TormeVanTrigger";
    /**
     * ガード機能有効／無効設定のリクエストキー<br>
     * ＜設定値＞<br>
     *  true：ガード機能を有効にする<br>
     *  false：ガードを無効にする<br>
     */
    public static final String PARAM_ENABLE_GUARD = "ParamTormeVanEnableGuard";
}
