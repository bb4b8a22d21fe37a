package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;

/**
 * 金融情報.<br>
 */
public final class Finance {
    public static final String LISTENER_TYPE = "Finance";

    /**
     * Key values equal the constant names without the _KEY suffix, except UPDATE_KEY, whose value
     * is UPDATE_MILLIS.
     */
    public static final String ID_KEY = "ID";
    public static final String NAME_KEY = "NAME";
    public static final String NAME_SHORT_KEY = "NAME_SHORT";
    public static final String NAME_READ_KEY = "NAME_READ";
    public static final String TYPE_KEY = "TYPE";
    public static final String PRICE_KEY = "PRICE";
    public static final String CHANGE_PRICE_KEY = "CHANGE_PRICE";
    public static final String CHANGE_RATE_KEY = "CHANGE_RATE";
    /**
     * Four high and low flags for stop and year limits, followed by a close flag.
     */
    public static final String FLAG_STOP_HIGH_KEY = "FLAG_STOP_HIGH";
    public static final String FLAG_STOP_LOW_KEY = "FLAG_STOP_LOW";
    public static final String FLAG_YEAR_HIGH_KEY = "FLAG_YEAR_HIGH";
    public static final String FLAG_YEAR_LOW_KEY = "FLAG_YEAR_LOW";
    public static final String FLAG_CLOSE_KEY = "FLAG_CLOSE";
    public static final String URL_KEY = "URL";
    public static final String CODE_KEY = "CODE";
    public static final String UPDATE_KEY = "UPDATE_MILLIS";
    public static final String READ_FLAG_KEY = "READ_FLAG";

    public static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.finance";

    public static final String TABLE_NAME_FINANCE = "finance";


    /**
     * These names are not tables; each forms the last path segment of the transaction, commit or
     * rollback URI below.
     */
    public static final String NAME_TRANSACTION = "transaction";
    public static final String NAME_COMMIT = "commit";
    public static final String NAME_ROLLBACK = "rollback";

    public static final Uri URI_FINANCE = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME_FINANCE);
    public static final Uri URI_TRANSACTION = Uri.parse("content://" + AUTHORITY + "/" + NAME_TRANSACTION);
    public static final Uri URI_COMMIT = Uri.parse("content://" + AUTHORITY + "/" + NAME_COMMIT);
    public static final Uri URI_ROLLBACK = Uri.parse("content://" + AUTHORITY + "/" + NAME_ROLLBACK);

    /**
     * Private constructor; the class holds constants only.
     */
    private Finance() {
    }
}
