/*
 * Static access to the planner_history table. insertHistory adds one dated row per event.
 * getPlannerHistory reads per-day counts for days before a given time and stores that cutoff in
 * SharedDataStore. deleteUploadedData removes the rows before the stored cutoff, so it deletes
 * nothing unless an earlier getPlannerHistory call set one.
 */
package app.planner;

import app.db.SharedDataStore;

import app.util.DebugLog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public abstract class PlannerHistoryDao {
    private static SQLiteDatabase getReadableDb(Context context) {
        return PlannerHistoryOpenHelper.getInstance(context).getReadableDatabase();
    }

    private static SQLiteDatabase getWritableDb(Context context) {
        return PlannerHistoryOpenHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * Dates are stored as yyyy-MM-dd text in the default time zone, because the locale only
     * affects formatting, so they compare correctly as strings. Returns the new row id, or -1 if
     * the insert fails.
     */
    public static long insertHistory(Context context, String name, String type) {
        long rowId;
        final ContentValues values = new ContentValues();

        final long currentTimeMillis = System.currentTimeMillis();
        values.put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN).format(currentTimeMillis));
        values.put("name", name);
        values.put("type", type);

        rowId = getWritableDb(context).insert(
                "planner_history",
                null,
                values);

        return rowId;
    }

    public static ArrayList getPlannerHistory(Context context, long currentTimeMillis) {
        ArrayList arrayList = new ArrayList();
        String date;
        String name;
        String type;
        int count;

        // 本日分を取得しないように処理する
        String datestr = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN).format(currentTimeMillis);
        // Stored before the query, so that a later deleteUploadedData removes exactly the range
        // this read covered.
        SharedDataStore.putString(context, "PLANNERHISTORY_GETDATA_DATE", datestr);

        String where = "date< ?";

        String selections[] = new String[]{datestr};

        DebugLog.debugLog("PlannerHistoryDao", "getPlannerHistory:" + datestr);

        String columns[] = new String[]{
                "date",
                "name",
                "type",
                "count(*) AS count"};
        // Grouping turns repeated events with the same name and type on one day into a single item
        // with its count.
        String groupBy = "date,name,type";
        Cursor cursor = getReadableDb(context).query("planner_history", columns, where, selections, groupBy, null, null);
        if (cursor == null) {
            return arrayList;
        }
        while (cursor.moveToNext()) {
            date = cursor.getString(cursor.getColumnIndex("date"));
            name = cursor.getString(cursor.getColumnIndex("name"));
            type = cursor.getString(cursor.getColumnIndex("type"));
            count = cursor.getInt(cursor.getColumnIndex("count"));

            arrayList.add(new PlannerHistoryItem(date, name, type, count));
        }
        cursor.close();

        return arrayList;
    }

    public static int deleteUploadedData(Context context) {
        String datestr;
        String where = "date< ?";

        // getPlannerHistoryで取得対象とした日付が格納されているので、その日付より前のデータを消す
        datestr = SharedDataStore.getString(context, "PLANNERHISTORY_GETDATA_DATE", "");
        // No cutoff has been stored since the last delete, so nothing is removed and 0 is
        // returned.
        if (TextUtils.isEmpty(datestr)) {
            DebugLog.logError("PlannerHistoryDao", "no data to delete");
            return 0;
        }
        String selections[] = new String[]{datestr};

        DebugLog.debugLog("PlannerHistoryDao", "deleteUploadedData:" + datestr);
        // Clearing the key means that further calls return 0 until getPlannerHistory stores a new
        // cutoff.
        SharedDataStore.putString(context, "PLANNERHISTORY_GETDATA_DATE", "");

        return getWritableDb(context).delete("planner_history", where, selections);
    }
}
