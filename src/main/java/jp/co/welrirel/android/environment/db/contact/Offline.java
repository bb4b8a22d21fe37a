package jp.co.welrirel.android.environment.db.contact;

/**
 * オフラインデータの定義.
 * 
 */
public final class Offline {

    /** プラグイン登録種別. */
    public static final String LISTENER_TYPE = "OfflineData";

    /**
     * コンストラクタ.
     */
    private Offline() {
    }

}
