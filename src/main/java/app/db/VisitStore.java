/*
 * Finds the latest STARTTIME among Visits rows for one landmark id. It returns -1 when no row
 * matches or the provider gives no cursor.
 */
package app.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import jp.co.welrirel.android.environment.db.contact.Visits;

public abstract class VisitStore {
    public static long getLastVisitStartTime(Context context, String landmarkId) {
        ContentResolver contentResolver = context.getContentResolver();
        String where = "LANDMARKID=?";
        // String.valueOf turns a null landmarkId into the text "null", which is then matched
        // literally.
        String[] whereArgs = {String.valueOf(landmarkId)};
        Cursor query = contentResolver.query(Visits.URI, new String[]{"STARTTIME"}, where, whereArgs, "STARTTIME desc");
        long startTime = -1L;
        if (query == null) {
            return -1L;
        }
        if (query.moveToFirst()) {
            startTime = query.getLong(query.getColumnIndex("STARTTIME"));
        }
        query.close();
        return startTime;
    }
}
