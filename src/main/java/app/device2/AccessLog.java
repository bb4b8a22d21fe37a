/*
 * Writes event rows into a log content provider and counts some of them back. Each row holds a
 * timestamp in epoch milliseconds, a data type and an eventtype code: 1 for alarms, 2 for plain
 * events, 3 for boolean flags, and 4 or 5 for a true or false state. logFlag stores its boolean as
 * the notes string "1" or "0", which is the form countToday filters on. Every public method first
 * checks isEnabled.
 */
package app.device2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.environment.db.contact.AccessLogColumns;

public abstract class AccessLog {

    public static final boolean isEnabled() {
        return true;
    }

    public static void setLogEnabled(boolean enable) {
        /* do nothing */
    }

    /**
     * Counts the flag entries of the given data type with notes "1"
     * logged within one day after the given time.
     */
    public static int countToday(Context context, String datatype, Date timeStamp) {
        if (!isEnabled()) {
            return 0;
        }

        int count = 0;

        ContentResolver resolver = context.getContentResolver();
        long start = timeStamp.getTime();
        // The window is 24 hours from the given instant, not a calendar day: a noon timestamp
        // counts up to the next noon, and SQL BETWEEN includes both ends.
        long end = start + TimeUnit.DAYS.toMillis(1);
        String args = "datatype=? AND eventtype=? AND notes=? AND timestamp BETWEEN ? AND ?";
        String[] vals = {datatype, Integer.toString(3), "1", Long.toString(start), Long.toString(end)};
        // The count() projection yields a single aggregate row; a null cursor or a cursor with no
        // rows leaves the count at 0.
        Cursor cursor = resolver.query(AccessLogColumns.URI_LOG, new String[]{"count(timestamp)"}, args, vals, "_id DESC LIMIT 1");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    public static void logFlag(Context context, String datatype, boolean notes) {
        if (!isEnabled()) {
            return;
        }
        // Stores "1" for true and "0" for false, the notes value that countToday matches.
        String notes_str = new StringBuilder(notes?"1":"0").toString();

        ContentValues values = new ContentValues();
        values.put("timestamp", System.currentTimeMillis());
        values.put("datatype", datatype);
        values.put("eventtype", 3);
        values.put("notes", notes_str);

        context.getContentResolver().insert(AccessLogColumns.URI_LOG, values);
    }

    public static void logEvent(Context context, String datatype, String notes) {
        if (!isEnabled()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("timestamp", System.currentTimeMillis());
        values.put("datatype", datatype);
        values.put("eventtype", 2);
        values.put("notes", notes);

        context.getContentResolver().insert(
                AccessLogColumns.URI_LOG, values);
    }

    public static void logAlarm(Context context, String datatype, long alarm, String notes) {
        if (!isEnabled()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("timestamp", System.currentTimeMillis());
        values.put("datatype", datatype);
        values.put("eventtype", 1);
        // Only alarm rows fill the alarm column, with the caller's long value.
        values.put("alarm", alarm);
        values.put("notes", notes);

        context.getContentResolver().insert(AccessLogColumns.URI_LOG, values);
    }

    public static void logState(Context context, boolean state) {
        if (!isEnabled()) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("timestamp", System.currentTimeMillis());
        values.put("datatype", "State");
        values.put("eventtype", state ? 4 : 5);

        context.getContentResolver().insert(AccessLogColumns.URI_LOG, values);
    }
}
