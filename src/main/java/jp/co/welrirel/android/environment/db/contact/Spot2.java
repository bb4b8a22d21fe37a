/*
 * Gathers the names needed to reach the spot content provider: three URIs built on one authority,
 * the listener type, the Bundle key for spot information, and the table and column names of the
 * spot, visit and update_status tables. Each URI path is the same as its table name, so a path and
 * its table constant should be changed together.
 */
package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;

/**
 * <p>Spot2コンテンツプロバイダ の接続定義クラス</p>
 * <p>Uriなどコンテンツ接続の為に必要な情報を提供する。</p>
 */
public class Spot2 {
    public static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.spot2";
    /**
     * All three URIs are built from the single AUTHORITY when the class loads, so changing it
     * moves the spot, visit and update_status addresses together.
     */
    public static final Uri URI_SPOT = Uri.parse("content://" + AUTHORITY + "/spot");
    public static final Uri URI_VISIT = Uri.parse("content://" + AUTHORITY + "/visit");
    public static final Uri URI_UPDATE_STATUS = Uri.parse("content://" + AUTHORITY + "/update_status");

    public static final String LISTENER_TYPE = "Spot2";
    
    /** スポット情報を包含する Bundle Key */
    public static final String BUNDLE_KEY_LOCATION = "Location";
    
    /* tables */
    public static final String TABLE_NAME_SPOT = "spot";
    public static final String TABLE_NAME_VISIT = "visit";
    public static final String TABLE_NAME_UPDATE_STATUS = "update_status";
    
    /* columns for table "spot" */
    public static final String CL_INDEX = "_index";
    public static final String CL_SCHEMA = "schema";
    public static final String CL_CITY_CODE = "city_code";
    public static final String CL_PREFCODE = "prefCode";
    public static final String CL_GENRE = "genre";
    public static final String CL_LATITUDE = "latitude";
    public static final String CL_LONGITUDE = "longitude";
    public static final String CL_PROVIDER = "provider";
    public static final String CL_NAME = "name";
    public static final String CL_READ_NAME = "read_name";
    public static final String CL_ADDRESS = "address";
    public static final String CL_ACCESS = "access";
    public static final String CL_KIND = "kind";
    public static final String CL_UPDATED_AT = "updated_at";
    public static final String CL_URL = "url";
    public static final String CL_DESC = "desc";
    public static final String CL_EXPIRE = "expire";
    public static final String CL_EMBEDDING = "embedding";
    public static final String CL_LAST_UPDATE_TIMESTAMP = "last_update_timestamp";
    
    /* columns for table "visit" */
    public static final String CL_VISIT_START = "visit_start";
    public static final String CL_VISIT_END = "visit_end";
    
    public static final String CL_INSERT_TIME = "insert_time";
}
