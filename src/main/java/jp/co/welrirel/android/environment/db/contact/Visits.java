/*
 * Defines the environment provider's visits URI, the Visit table name, the listener type and two
 * sets of keys. The URI path is "visits" while the table is "Visit", so the two names are not
 * interchangeable.
 */
package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * ContentProvider用定義クラス。URIのパスや、保持するデータの列情報など。
 */
public class Visits implements BaseColumns{

    /**
     * Authority 文字列
     */
    private static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.environment";

    /**
     * 訪問テーブル名
     */
    public static final String TABLE_NAME = "Visit";

    /**
     * URI
     */
    public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/visits");

    /**
     * リスナのタイプを表す文字列
     */
    public static final String LISTENER_TYPE = "VisitCount";

    /**
     * 受信する放送情報のキー
     */
    public static final String KEY_VISITCOUNT = "VisitCount";
    
    /**
     * 受信する放送情報のキー
     */
    public static final String KEY_IDLETIME = "IdleTime";
    
    /**
     * 受信する放送情報のキー
     */
    public static final String KEY_LANDMARK = "Landmark";
    

    /**
     * 受信する放送情報のキー
     */
    public static final String KEY_STARTTIME = "StartTime";
    
    /**
     * These are upper-case counterparts of some KEY_ constants, but the values differ in case; for
     * example, KEY_STARTTIME is "StartTime" while STARTTIME is "STARTTIME", so the two cannot be
     * swapped.
     */
    public static final String LANDMARKID = "LANDMARKID";
    public static final String STARTTIME = "STARTTIME";
    public static final String IDLETIME = "IDLETIME";
    public static final String VISITCOUNT = "VISITCOUNT";
    /**
     * GENREID and GENRE have no KEY_ counterpart here.
     */
    public static final String GENREID ="GENREID";
    public static final String GENRE = "GENRE";
}
