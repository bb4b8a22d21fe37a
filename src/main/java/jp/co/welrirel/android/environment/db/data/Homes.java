/*
 * Contract constants for a content provider table of home-like locations: authority, table name,
 * content URI, column names and the integer values stored in TYPEID. Implementing BaseColumns adds
 * the standard _ID and _COUNT column names.
 */
package jp.co.welrirel.android.environment.db.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 自宅等の地点 Provider
 */
public class Homes implements BaseColumns {
    /**
     * Providerのauthority
     */
    public static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.environment";

    /**
     * テーブル名
     */
    public static final String TABLE_NAME = "Home";

    /**
     * このProviderのURI
     */
    public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/homes");

    /* カラム名 */
    /** タイムスタンプ */
    public static final String TIMESTAMP = "TIMESTAMP";
    /** 緯度 */
    public static final String LATITUDE = "LATITUDE";
    /** 経度 */
    public static final String LONGITUDE = "LONGITUDE";
    /** 地点の種類
     * @see #TYPE_HOME
     * @see #TYPE_OFFICE
     * @see #TYPE_SPEAKABLEPLACE
     */
    public static final String TYPEID = "TYPEID";
    /** 確定済みフラグ */
    public static final String CONFIRMED = "CONFIRMED";
    /** Home型 */
    public static final int TYPE_HOME = 1;
    /** Office型 */
    public static final int TYPE_OFFICE = 2;
    /** SpeakablePlace型 */
    public static final int TYPE_SPEAKABLEPLACE = 3;
    /**
     * リスナー種別
     */
    public static final String LISTENER_TYPE = "Home";

    /**
     * A plain string key with value "HomeData". It differs from TABLE_NAME and LISTENER_TYPE,
     * which are both "Home".
     */
    public static final String KEY_HOMEDATA = "HomeData";
}
