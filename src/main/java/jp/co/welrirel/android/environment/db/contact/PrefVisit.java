package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Emopa資源に関する情報を保持します。
 * 
 */
public class PrefVisit implements BaseColumns {
    /**
     * コンテントプロバイダ有効範囲
     */
    public static final String AUTHORITY =
        "jp.co.welrirel.android.emopar.provider.environment";

    /**
     * 都道府県訪問情報のURI
     */
    public static final Uri URI = Uri.parse("content://"
            + AUTHORITY + "/prefvisit");


    /**
     * 都道府県訪問情報の都道府県ID
     */
    public static final String PREFID = "PREFID";


    /**
     * 都道府県訪問情報の訪問回数
     */
    public static final String VISITTIME = "VISITTIME";


    /**
     * 都道府県訪問情報の滞在時間
     */
    public static final String STAYTIME = "STAYTIME";

    /**
     * 都道府県訪問情報の最終訪問時刻
     */
    public static final String LASTVISITTIME = "LASTVISITTIME";


    /**
     * テーブル名
     */
    public static final String TABLE_NAME = "PrefVisit";

    /**
     * 都道府県訪問リスナー種別
     */
    public static final String LISTENER_TYPE = "PrefVisit";

    /**
     * 都道府県訪問情報の登録要求キー(今回のID)
     */
    public static final String KEY_PREFID = "PrefID";
    
    /**
     * 都道府県訪問情報の登録要求キー(前回のID)
     */
    public static final String KEY_PREFID_OLD = "OldPrefID";
}
