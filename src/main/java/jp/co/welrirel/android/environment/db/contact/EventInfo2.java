package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;

/**
 * 住まい案内で使用するDB名やDB構造などの情報.<br>
 */
public class EventInfo2 {
    public static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.eventinfo2";
    /**
     * The main table is named content, so its URI ends in /content.
     */
    public static final String TABLE_NAME = "content";
    public static final String TABLE_NAME_VISIT = "visit";
    public static final String TABLE_NAME_MEMO = "memo";
    public static final String TABLE_NAME_UPDATE_STATUS = "update_status";

    // このURIはContentsProviderのquery()メソッドに直接指定する
    public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
    /**
     * Same pattern as URI for each secondary table: visit, memo and update_status.
     */
    public static final Uri URI_VISIT = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME_VISIT);
    public static final Uri URI_MEMO = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME_MEMO);
    public static final Uri URI_UPDATE_STATUS = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME_UPDATE_STATUS);

    /**
     * Listener type name; its value matches the class name.
     */
    public static final String LISTENER_TYPE = "EventInfo2";

    /**
     * Column names; several pair a name with its reading, and for town and city the constant says
     * READ first while the value puts read after the place word, for example CL_READ_TOWN_NAME is
     * "town_read_name".
     */
    public static final String CL_SCHEMA = "schema";
    public static final String CL_INDEX = "_index";
    public static final String CL_NAME = "name";
    public static final String CL_READ_NAME = "read_name";
    public static final String CL_GENRE = "genre";
    public static final String CL_READ_GENRE = "read_genre";
    public static final String CL_DATE = "date";
    public static final String CL_PLACE = "place";
    public static final String CL_TOWN_NAME = "town_name";
    public static final String CL_CITY_NAME = "city_name";
    public static final String CL_READ_TOWN_NAME = "town_read_name";
    public static final String CL_READ_CITY_NAME = "city_read_name";
    public static final String CL_DESC = "desc";
    public static final String CL_ADDRESS = "address";
    /**
     * Period and visit columns come in start and end pairs.
     */
    public static final String CL_PERIOD_START = "period_start";
    public static final String CL_PERIOD_END = "period_end";
    public static final String CL_VISIT_START = "visit_start";
    public static final String CL_VISIT_END = "visit_end";
    /**
     * Position is stored as separate longitude and latitude columns.
     */
    public static final String CL_LONGITUDE = "longitude";
    public static final String CL_LATITUDE = "latitude";
    public static final String CL_CITY_CODE = "city_code";
    public static final String CL_PREFCODE = "prefCode";
    public static final String CL_INSERT_TIME = "insert_time";
    public static final String CL_EXPIRE = "expire";
    public static final String CL_EMBEDDING = "embedding";
    public static final String CL_DUPLICATE = "duplicate";
    public static final String CL_PROVIDER = "provider";
    public static final String CL_LAST_UPDATE_TIMESTAMP = "last_update_timestamp";
    public static final String CL_PREWORD_PLACE = "preword_place";
    public static final String CL_PREWORD_GENRE = "preword_genre";
    public static final String CL_URL = "url";
    public static final String CL_IMAGE_URL = "image_url";
    public static final String CL_MEMO_DAY = "memo_day";

    /**
     * Bundle key, not a column, under which a location is passed.
     */
    public static final String BUNDLE_KEY_LOCATION = "Location";

}
