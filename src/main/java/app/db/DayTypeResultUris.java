/*
 * Holds the single content URI that DayTypeResultStore queries, inserts into and updates.
 */
package app.db;

import android.net.Uri;

public abstract class DayTypeResultUris {
    public static final Uri dayTypeResultUri = Uri.parse("content://jp.co.welrirel.android.emopar.provider.daytype/daytype_result");
}
