/*
 * Keeps a history of the alarm times the user set and suggests the most habitual one.
 * saveAlarmTime stores each time as hour*100+minute with a timestamp, and getPopularAlarmTime
 * groups that history by time.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import jp.co.welrirel.android.environment.db.contact.Alarm;

public abstract class AlarmHistoryDao {
  /**
   * returns hour and minute, index 0=hour, 1=minute, or null if no time qualifies
   */
  public static int[] getPopularAlarmTime(Context ctx) {
    int time = -1;
    // The selection closes the WHERE parenthesis and appends GROUP BY SET_TIME, so each row is one
    // time with its count. The order puts the most frequent first, with ties going to the most
    // recently set. 864000000 ms is 10 days, and a time needs at least 5 settings in that window.
    Cursor cursor = ctx.getContentResolver().query(Alarm.URI_ALARM_HISTORY, new String[] { "SET_TIME", "count(*)", "max(TIMESTAMP)" }, 
        "TIMESTAMP>" + (System.currentTimeMillis() - 864000000L) + ") GROUP BY (SET_TIME", 
        null, "count(*) DESC, max(TIMESTAMP) DESC LIMIT 1");
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        int count = cursor.getInt(cursor.getColumnIndex("count(*)"));
        if (count >= 5) {
          time = cursor.getInt(cursor.getColumnIndex("SET_TIME"));
        }
      }
      cursor.close();
    }
    if (time >= 0) {
        // Decodes the stored form, e.g. 730 gives 7 and 30.
        return new int[] { time / 100, time % 100 };
    }
    // Falls back to 90 days (7776000000 ms) with a lower bar of 2 settings.
    cursor = ctx.getContentResolver().query(Alarm.URI_ALARM_HISTORY, new String[] { "SET_TIME", "count(*)", "max(TIMESTAMP)" }, 
        "TIMESTAMP>" + (System.currentTimeMillis() - 7776000000L) + ") GROUP BY (SET_TIME", 
        null, "count(*) DESC, max(TIMESTAMP) DESC LIMIT 1");
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        int count = cursor.getInt(cursor.getColumnIndex("count(*)"));
        if (count >= 2) {
          time = cursor.getInt(cursor.getColumnIndex("SET_TIME"));
        }
      }
      cursor.close();
    }
    if (time >= 0) {
        return new int[] { time / 100, time % 100 };
    }
    return null;
  }

  public static void saveAlarmTime(Context ctx, int hour, int minute) {
    // Hour must be 0 to 23 and minute 0 to 59; anything else is dropped silently.
    if (isInRange(hour, 0, 24) && isInRange(minute, 0, 60)) {
      ContentValues values = new ContentValues();
      values.put("TIMESTAMP", Long.valueOf(System.currentTimeMillis()));
      values.put("SET_TIME", Integer.valueOf(hour * 100 + minute));
      ctx.getContentResolver().insert(Alarm.URI_ALARM_HISTORY, values);
    }
  }

  private static boolean isInRange(int num, int min, int max) {
    return min <= num && num < max;
  }
}
