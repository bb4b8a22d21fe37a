/*
 * Looks up today's anniversary in a content provider keyed by a month/day string, and reports when
 * that data was last updated. Each getter runs its own query for rows whose DATE equals
 * todayDateKey. It returns one column of the first row, or null when there is no row or no cursor.
 * No sort order is given, so when several rows share a date the provider decides which comes
 * first, and separate getters are not tied to the same row.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import jp.co.welrirel.android.environment.db.contact.Anniversary;

public abstract class AnniversaryDao {

  public static String getAnniversaryName(Context host) {
    // returns null unless there's an anniversary today
    String name = null;
    Cursor cursor = host.getContentResolver().query(Anniversary.URI, new String[] { "MEM_NAME" }, "DATE = ?", new String[] { todayDateKey() }, null, null);
    if (cursor == null) {
        return name;
    }
    if (cursor.moveToFirst()) {
        name = cursor.getString(0);
    }
    cursor.close();
    return name;
  }

  public static String getAnniversaryUrl(Context host) {
    // returns null unless there's an anniversary today
    String url = null;
    Cursor cursor = host.getContentResolver().query(Anniversary.URI, new String[]{"MEM_URL"}, "DATE = ?", new String[]{todayDateKey()}, null, null);
    if (cursor == null) {
        return url;
    }
    if (cursor.moveToFirst()) {
        url = cursor.getString(0);
    }
    cursor.close();
    return url;
  }

  public static long getLastUpdateTime(Context host) {
    long time = -1;
    // Returns -1 when the provider gives no cursor or no row.
    Cursor cursor = host.getContentResolver().query(Anniversary.URI_LAST_UPDATE, null, null, null, null);
    if (cursor != null) {
        if (cursor.moveToFirst()) {
            time = cursor.getLong(cursor.getColumnIndex("LAST_UPDATE"));
        }
        cursor.close();
    }
    return time;
  }
  
  /**
   * Formats today's date with no zero padding, e.g. 5 March gives "3/5", so stored DATE values
   * must use the same M/d form.
   */
  private static String todayDateKey() {
      SimpleDateFormat format = new SimpleDateFormat("M/d", Locale.getDefault());
      return format.format(new Date());
  }

  public static String getAnniversaryFName(Context host) {
    String eventName = null;
    Cursor cursor = host.getContentResolver().query(Anniversary.URI, new String[]{"F_NAME"}, "DATE = ?", new String[]{todayDateKey()}, null, null);
    if (cursor == null) {
        return eventName;
    }
    if (cursor.moveToFirst()) {
        eventName = cursor.getString(0);
    }
    cursor.close();
    return eventName;
  }

  public static String getAnniversaryWord(Context host) {
    String word = null;
    Cursor cursor = host.getContentResolver().query(Anniversary.URI, new String[]{"F_WORD"}, "DATE = ?", new String[]{todayDateKey()}, null, null);
    if (cursor == null) {
        return word;
    }
    if (cursor.moveToFirst()) {
        word = cursor.getString(0);
    }
    cursor.close();
    return word;
  }
  
  /**
   * Matches one bracketed run in ASCII or full-width parentheses, e.g. "(abc)" or "（abc）", with at
   * least one character inside.
   */
  private static final Pattern BRACKET_PATTERN = Pattern.compile("[(（][^)）]+[)）]");

  /**
   * Notifies the provider that a replace operation starts or ends.
   */
  public static void requestReplace(final Context host, final boolean start) {
      final Uri uri = start ? Anniversary.URI_REPLACE_START : Anniversary.URI_REPLACE_END;
      host.getContentResolver().insert(uri, null);
  }
}
