/*
 * Returns the database version time for a company id, read as a decimal string from the TIMESTAMP
 * column of the DbVersion provider.
 */
package app.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import jp.co.welrirel.android.environment.db.contact.DbVersion;

public abstract class DbVersionTimes {

    public static long getDbVersionTime(Context context, String companyId) {
        long dbVersionTime = 0;

        ContentResolver cr = context.getContentResolver();
        // Company id "2" always gets the current time with no query; companyId must be non-null.
        if (companyId.equals("2")) {
            return System.currentTimeMillis();
        }

        Cursor cursor = cr.query(DbVersion.getUri(context), new String[]{"TIMESTAMP"}, "COMPANYID=?", new String[]{companyId}, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String timestamp = cursor.getString(cursor.getColumnIndex("TIMESTAMP"));
                // No row or a null cursor leaves 0; a non-numeric value throws
                // NumberFormatException.
                dbVersionTime = Long.parseLong(timestamp);
            }
            cursor.close();
        }

        return dbVersionTime;
    }
}
