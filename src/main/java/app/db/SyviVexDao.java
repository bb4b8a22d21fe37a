/*
 * Stores rail delay entries in the SyviVex delay table, keeping one row per info_id. saveSyviVex
 * reads any existing row through getSyviVex, deletes it when the new entry is newer by
 * fn_timestamp, and inserts the new one. Every read goes through queryRailDelays, which turns
 * cursor rows into SyviVexData.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import jp.co.welrirel.android.environment.db.data.SyviVex;
import jp.co.welrirel.android.environment.db.data.SyviVexData;

public abstract class SyviVexDao {
  /**
   * Returns how many rows with this info_id were deleted.
   */
  public static int deleteSyviVex(Context ctx, String infoId) {
    String[] selectionArgs = { infoId };
    return ctx.getContentResolver().delete(SyviVex.URI_DELAY, "info_id=?", selectionArgs);
  }

  public static ArrayList getAllRailDelays(Context ctx) {
    return queryRailDelays(ctx, null, null);
  }

  public static SyviVexData getSyviVex(Context ctx, String infoId) {
    String[] selectionArgs = { infoId };
    ArrayList delays = queryRailDelays(ctx, "info_id=?", selectionArgs);
    // When several rows share one info_id, the first one the cursor returns wins; no row gives
    // null.
    if (delays.isEmpty()) {
      return null;
    }
    return (SyviVexData)delays.get(0);
  }

  public static Uri saveSyviVex(Context ctx, SyviVexData newEntry) {
    SyviVexData oldEntry = getSyviVex(ctx, newEntry.getInfoId());
    if (oldEntry != null) {
      String oldTime = oldEntry.getFnTimestamp();
      String newTime = newEntry.getFnTimestamp();
      // fn_timestamp is compared as text, so newer means lexicographically greater, e.g. "0930"
      // beats "0915". This follows time only when both values share one fixed-width format. An
      // equal or older entry leaves the stored row in place and returns null.
      if (newTime.compareTo(oldTime) > 0) {
        // The old row is deleted before the insert below, so the table keeps one row for this
        // info_id.
        deleteSyviVex(ctx, newEntry.getInfoId());
      } else {
        return null;
      }
    }
    ContentValues values = new ContentValues();
    values.put("line_id", newEntry.getLineId());
    values.put("flag", newEntry.getFlag());
    values.put("info_id", newEntry.getInfoId());
    values.put("followup_id", newEntry.getFollowupNum());
    values.put("occurrence_time", Long.valueOf(newEntry.getOccurrenceTime()));
    values.put("publish_time", Long.valueOf(newEntry.getPublishTime()));
    values.put("line_name", newEntry.getLineName());
    values.put("category", newEntry.getCategory());
    values.put("situation", newEntry.getSituation());
    values.put("cause", newEntry.getCause());
    values.put("fn_timestamp", newEntry.getFnTimestamp());
    return ctx.getContentResolver().insert(SyviVex.URI_DELAY, values);
  }

  /**
   * A null selection reads every row; a null cursor yields an empty list rather than null.
   */
  private static ArrayList queryRailDelays(Context ctx, String selection, String[] selectionArgs) {
    ArrayList delays = new ArrayList();
    Cursor cursor = ctx.getContentResolver().query(SyviVex.URI_DELAY, null, selection, selectionArgs, null);
    if (cursor == null) {
        return delays;
    }
    while (cursor.moveToNext()) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        String lineId = cursor.getString(cursor.getColumnIndex("line_id"));
        String flag = cursor.getString(cursor.getColumnIndex("flag"));
        String infoId = cursor.getString(cursor.getColumnIndex("info_id"));
        String followupId = cursor.getString(cursor.getColumnIndex("followup_id"));
        long occurrenceTime = cursor.getLong(cursor.getColumnIndex("occurrence_time"));
        long publishTime = cursor.getLong(cursor.getColumnIndex("publish_time"));
        String lineName = cursor.getString(cursor.getColumnIndex("line_name"));
        String category = cursor.getString(cursor.getColumnIndex("category"));
        String situation = cursor.getString(cursor.getColumnIndex("situation"));
        String cause = cursor.getString(cursor.getColumnIndex("cause"));
        String fnTimestamp = cursor.getString(cursor.getColumnIndex("fn_timestamp"));
        SyviVexData delay = new SyviVexData(id, lineId, flag, infoId, followupId, occurrenceTime, publishTime, lineName, category, situation, cause, fnTimestamp);
        delays.add(delay);
    }
    cursor.close();
    return delays;
  }
}
