package jp.co.welrirel.android.environment.db.contact;

/**
 * DataUpdatedクラス.
 */
public final class DataUpdated {
    /**
     * コンストラクタ.
     */
    private DataUpdated() {
    }

    /** 天気. */
    public static final int TYPE_WEATHER = 1;
    /** TV. */
    public static final int TYPE_TV = 2;
    /** 映画. */
    public static final int TYPE_CINEMA = 3;
    /** Newsキー. */
    public static final int TYPE_NEWS = 4;
    /** Topicキー. */
    public static final int TYPE_TOPIC = 5;

    /** リスナータイプ. */
    public static final String LISTENER_TYPE = "DataUpdated";
    /** 格納データの種類キー. */
    public static final String KEY_UPDATE_TYPE = "UpdateType";
}
