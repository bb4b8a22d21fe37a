/*
 * Names the triggers table of the location-data provider: its URI, directory MIME type, table name
 * and display-name column. Implementing BaseColumns adds the inherited _ID and _COUNT column
 * names.
 */
package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;
import android.provider.BaseColumns;

public class LocationTriggers implements BaseColumns {

    /** Contentタイプ. */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.emopar.triggers";

    /** URI. */
    public static final Uri URI = Uri.parse("content://jp.co.welrirel.android.emopar.provider.locationdata/triggers");

    /** テーブル名. */
    public static final String TABLE_NAME = "triggers";

    // カラム名
    /** カラム名 表示名. */
    public static final String NAME = "name";

    /**
     * 空のコンストラクタ.
     */
    public LocationTriggers() {
    }
}
