package jp.co.welrirel.android.environment.db.contact;

/**
 * 設定通知用.
 */
public final class Config {

    /** リスナータイプ. */
    public static final String LISTENER_TYPE = "Config";
    /** KeyLockOwnerInfo. ロックオーナー情報を取得 */
    public static final String KEY_LOCK_OWNER_INFO = "KeyLockOwnerInfo";
    /** KeyVeilViewEnable. ベールビュー使用変更 */
    public static final String KEY_VEIL_VIEW_ENABLE = "KeyVeilViewEnable";

    /**
     * コンストラクタ.
     */
    private Config() {
    }
}
