/*
 * Tracks, per category, the days on which photo history was recorded, with one row per category
 * per local day. getOrCreateDayRecord cuts a timestamp to local midnight and reuses or inserts
 * that day's row. getDaysBetweenVisits reads those midnights to measure a day gap, and
 * getTimestampsBetween maps categories to stored timestamps in a range.
 */
package app.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Calendar;
import java.util.HashMap;

public abstract class PhotoHistoryDao {
  /**
   * Bounds are inclusive. When a category has several rows in the range, the map keeps the one the
   * cursor returned last. A null cursor yields an empty map.
   */
  public static HashMap getTimestampsBetween(Context ctx, long startTimestamp, long endTimestamp) {
    HashMap timestamps = new HashMap();
    String[] args = { Long.toString(startTimestamp), Long.toString(endTimestamp) };
    Cursor cursor = ctx.getContentResolver().query(PhotoHistoryUris.PHOTO_HISTORY_URI, null, "timestamp BETWEEN ? AND ?", args, null);
    if (cursor == null) {
        return timestamps;
    }
    while (cursor.moveToNext()) {
        timestamps.put(cursor.getString(cursor.getColumnIndex("category")), Long.valueOf(cursor.getLong(cursor.getColumnIndex("timestamp"))));
    }
    cursor.close();
    return timestamps;
  }

  public static Uri getOrCreateDayRecord(Context ctx, String category, long timestamp) {
    String[] args = { category, null };
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(timestamp);
    // Fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so this cuts the time to
    // local midnight, e.g. 15:42 becomes 00:00 of the same day. Lookups match only because inserts
    // store the same cut value.
    cal.set(11, 0);
    cal.set(12, 0);
    cal.set(13, 0);
    cal.set(14, 0);
    args[1] = Long.toString(cal.getTimeInMillis());
    ContentResolver resolver = ctx.getContentResolver();
    Uri uri = PhotoHistoryUris.PHOTO_HISTORY_URI;
    Cursor cursor = resolver.query(uri, null, "category=? and timestamp=?", args, null);
    if (cursor == null) {
        return null;
    }
    if (cursor.moveToNext()) {
        long num = cursor.getLong(cursor.getColumnIndex("_id"));
        cursor.close();
        return Uri.withAppendedPath(uri, Long.toString(num));
    }
    cursor.close();
    ContentValues values = new ContentValues();
    values.put("category", category);
    values.put("timestamp", Long.valueOf(cal.getTimeInMillis()));
    return ctx.getContentResolver().insert(uri, values);
  }

  public static long getDaysBetweenVisits(Context ctx, String category) {
    String[] args = { category };
    Cursor cursor = ctx.getContentResolver().query(PhotoHistoryUris.PHOTO_HISTORY_URI, null, "category=?", args, "timestamp ASC");
    long n = -1;
    if (cursor == null) {
        return -1;
    }
    // Only exactly two rows give a result; any other count returns -1. Rows hold local midnights,
    // so the gap is rounded to whole days, also across a daylight-saving change.
    if (cursor.getCount() == 2) {
        cursor.moveToNext();
        long time = cursor.getLong(cursor.getColumnIndex("timestamp"));
        cursor.moveToNext();
        // E.g. midnights 48 hours apart give 172800000 / 86400000.0 = 2.0, and a 23-hour day gives
        // about 0.96, which rounds to 1.
        n = Math.round((cursor.getLong(cursor.getColumnIndex("timestamp")) - time) / 86400000.0);
    }
    cursor.close();
    return n;
  }
}
