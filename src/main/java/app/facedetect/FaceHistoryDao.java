/*
 * Stores and reads face-detection measurements in the local SQLite table face_detect_history,
 * reaching the database through the shared FaceHistoryDbHelper instance. insertRecord stamps each
 * row with the current time. queryByTimeRange reads rows back by that timestamp into
 * FaceDetectRecord objects, and deleteAll clears the table.
 */
package app.facedetect;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public abstract class FaceHistoryDao {

    public static int deleteAll(Context context) {
        return getWritableDb(context).delete("face_detect_history", null, null);
    }

    /**
     * The range is half-open: a row at startTime is included and a row at endTime is not, so
     * adjacent ranges never overlap. Returns an empty list rather than null when nothing matches.
     */
    public static ArrayList queryByTimeRange(Context context, long startTime, long endTime) {
        ArrayList recordList = new ArrayList();
        String[] args = new String[]{String.valueOf(startTime), String.valueOf(endTime)};
        Cursor cursor = getReadableDb(context).query("face_detect_history", null, "time>=? AND time<?", args, null, null, null, null);
        if (cursor == null) {
            return recordList;
        }
        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            long time = cursor.getLong(cursor.getColumnIndex("time"));
            float height = cursor.getFloat(cursor.getColumnIndex("height"));
            float width = cursor.getFloat(cursor.getColumnIndex("width"));
            float level = cursor.getFloat(cursor.getColumnIndex("level"));
            recordList.add(new FaceDetectRecord(id, time, height, width, level));
        }
        cursor.close();
        return recordList;
    }

    private static SQLiteDatabase getReadableDb(Context context) {
        return FaceHistoryDbHelper.getInstance(context).getReadableDatabase();
    }

    private static SQLiteDatabase getWritableDb(Context context) {
        return FaceHistoryDbHelper.getInstance(context).getWritableDatabase();
    }

    public static long insertRecord(Context context, float width, float height, float level) {
        ContentValues values = new ContentValues();
        // The timestamp is taken here, at insert time. The method returns the new row id, or -1 on
        // failure, as SQLiteDatabase.insert reports.
        values.put("time", System.currentTimeMillis());
        values.put("width", width);
        values.put("height", height);
        values.put("level", level);
        return getWritableDb(context).insert("face_detect_history", null, values);
    }
}
