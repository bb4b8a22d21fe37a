/*
 * Names the reasons table of the location-data provider: its content URI, directory MIME type and
 * table name, and the columns that tie a location ID to a trigger ID and its trigger info.
 */
package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;

public class LocationMeasureReasons {

    /** Contentタイプ. */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.emopar.reasons";

    /** URI. */
    public static final Uri URI = Uri.parse("content://jp.co.welrirel.android.emopar.provider.locationdata/reasons");

    /** テーブル名. */
    public static final String TABLE_NAME = "reasons";

    // カラム名
    /** カラム名 位置ID. */
    public static final String LOCATION_ID = "location_id";

    /** カラム名 トリガーID. */
    public static final String TRIGGER_ID = "trigger_id";

    /** カラム名 トリガー情報. */
    public static final String TRIGGER_INFO = "trigger_info";

    /**
     * 空のコンストラクタ.
     */
    public LocationMeasureReasons() {
    }
}
