/*
 * Writes and reads one history table in its own database. record inserts one row and the three
 * other writers forward to it unchanged, queryHistory returns rows in a time range oldest first,
 * and clearLog empties the table. Every call goes through Helper.get, one open helper per process
 * built on the application context, so all callers share the same database.
 */
package logging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import app.gadget.GadgetHistoryRecord;

/**
 * Operation log of what the user opened from gadgets, widgets and cards: the item's name, the
 * time, its text, how it was opened ("longtap", "widget" ...) and the news id if any. Kept in
 * gadgethistory.db, read for uploads and the debug screen, and cleared with the app's data.
 */
public final class ActionLogger {
    private static final String TABLE = "history";

    private ActionLogger() {
    }

    public static void record(Context context, String name, long time, String text, String type, String newsId) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("time", time);
        values.put("text", text);
        values.put("type", type);
        // news_id is stored but queryHistory does not read it back.
        values.put("news_id", newsId);
        Helper.get(context).getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * This and the next two methods write exactly the row that record writes.
     */
    public static void log(Context context, String name, long time, String text, String type, String newsId) {
        record(context, name, time, text, type, newsId);
    }

    public static void logAction(Context context, String name, long time, String text, String type, String newsId) {
        record(context, name, time, text, type, newsId);
    }

    public static void logMixpanel(Context context, String name, long time, String text, String type, String newsId) {
        record(context, name, time, text, type, newsId);
    }

    /** Records from start to end (inclusive), oldest first. */
    public static List<GadgetHistoryRecord> getHistories(Context context, long start, long end) {
        // Both bounds are boxed into non-null values, so neither side is open here.
        return queryHistory(context, start, end);
    }

    /** Records in the range, oldest first; a null bound leaves that side open. */
    public static List<GadgetHistoryRecord> queryHistory(Context context, Long start, Long end) {
        // Example: start 1000 and end 2000 give "time >= ? AND time <= ?" with args "1000" and
        // "2000"; only an end gives "time <= ?"; both null give a null selection, no args and
        // every row.
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<>();
        if (start != null) {
            where.append("time >= ?");
            args.add(String.valueOf(start));
        }
        if (end != null) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append("time <= ?");
            args.add(String.valueOf(end));
        }
        List<GadgetHistoryRecord> records = new ArrayList<>();
        // The column order name, time, text, type matches the indexes 0 to 3 read below.
        Cursor cursor = Helper.get(context).getReadableDatabase().query(TABLE,
                new String[]{"name", "time", "text", "type"},
                where.length() > 0 ? where.toString() : null, args.toArray(new String[0]),
                null, null, "time ASC");
        // The finally block closes the cursor even if reading a row throws.
        try {
            while (cursor.moveToNext()) {
                records.add(new GadgetHistoryRecord(cursor.getString(0), cursor.getLong(1),
                        cursor.getString(2), cursor.getString(3)));
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    public static void clearLog(Context context) {
        // Removes every row but keeps the table; the AUTOINCREMENT counter is not reset, so new
        // ids continue after the old ones.
        Helper.get(context).getWritableDatabase().delete(TABLE, null, null);
    }

    private static final class Helper extends SQLiteOpenHelper {
        private static Helper instance;

        private Helper(Context context) {
            super(context, "gadgethistory.db", null, 1);
        }

        /**
         * Synchronized so that concurrent first calls build one helper; the application context
         * keeps the static instance from holding an activity.
         */
        static synchronized Helper get(Context context) {
            if (instance == null) {
                instance = new Helper(context.getApplicationContext());
            }
            return instance;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when gadgethistory.db is first created at version 1.
            db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
                    + "time INTEGER, text TEXT, type TEXT, news_id TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
