package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * AccessLogプロバイダ用Columns定義クラス.
 *
 */
public class AccessLogColumns implements BaseColumns {
    /** AUTHORITY. */
    static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.accesslog";

    /** URI_LOG. */
    public static final Uri URI_LOG = Uri.parse("content://"
            + AUTHORITY + "/log");

    /** TABLE_LOG. */
    public static final String TABLE_LOG = "log";

    // ====================ログ用===================================
    /** COLUMN_EVENT_TYPE. */
    public static final String COLUMN_EVENT_TYPE = "eventtype";

    /** COLUMN_DATA_TYPE. */
    public static final String COLUMN_DATA_TYPE = "datatype";

    /** COLUMN_TIMESTAMP. */
    public static final String COLUMN_TIMESTAMP = "timestamp";

    /** COLUMN_ALARM. */
    public static final String COLUMN_ALARM = "alarm";

    /** COLUMN_NOTES. */
    public static final String COLUMN_NOTES = "notes";

    /** EVENT_ALARM. */
    public static final int EVENT_ALARM = 1;
    /** EVENT_ACCESS_START. */
    public static final int EVENT_ACCESS_START = 2;
    /** EVENT_ACCESS_FINISH. */
    public static final int EVENT_ACCESS_FINISH = 3;
    /** EVENT_ON. */
    public static final int EVENT_ON = 4;
    /** EVENT_OFF. */
    public static final int EVENT_OFF = 5;
}
