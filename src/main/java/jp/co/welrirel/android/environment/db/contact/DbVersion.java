/*
 * Holds the column names for the DbVersion table, whose content URI is built at run time from a
 * Context through the inherited getAuthority.
 */
package jp.co.welrirel.android.environment.db.contact;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import jp.co.welrirel.android.environment.db.contact.landmark.Landmarks;

public class DbVersion extends Landmarks implements BaseColumns {

    // テーブル名
    /** TABLE_NAME. */
    public static final String TABLE_NAME = "DbVersion";


    /**
     * Parses a new Uri on each call, using the path "version" rather than TABLE_NAME
     * ("DbVersion").
     */
    public static Uri getUri(Context context) {
        return Uri.parse("content://" + getAuthority(context) + "/version");
    }

    /** CompanyId. */
    public static final String COMPANYID = "COMPANYID";

    /** Version. */
    public static final String VERSION = "VERSION";

    /** Timestamp. */
    public static final String TIMESTAMP = "TIMESTAMP";
}
