/*
 * Records day-type predictions in a content provider and grades them later. insertDayTypeResult
 * stores a prediction for a target day with the result "NONE". Once the actual type of that day is
 * known, updateDayTypeResults marks every row for the day TRUE, FALSE or UNKNOWN and stamps it
 * with a timestamp. getDayTypeResults reads rows back by that timestamp. The insert sets no
 * timestamp value, so the update gives each graded row the timestamp that getDayTypeResults
 * filters on.
 */
package app.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.welrirel.android.environment.db.data.DayType;
import jp.co.welrirel.android.environment.db.data.DayTypeResult;

public abstract class DayTypeResultStore {

    /**
     * Returns an untyped list holding one DayTypeResult per row whose timestamp is in [timeStart,
     * timeEnd]; SQL BETWEEN includes both ends. The list is empty when the provider returns no
     * cursor.
     */
    public static ArrayList getDayTypeResults(Context context, long timeStart, long timeEnd) {
        ArrayList arrayList = new ArrayList();
        ContentResolver contentResolver = context.getContentResolver();
        String[] selectionArgs = {Long.toString(timeStart), Long.toString(timeEnd)};
        Cursor query = contentResolver.query(DayTypeResultUris.dayTypeResultUri, null, "timestamp BETWEEN ? AND ?", selectionArgs, null);
        if (query == null) {
            return arrayList;
        }
        while (query.moveToNext()) {
            long targetDay = query.getLong(query.getColumnIndex("target_day"));
            long predictDay = query.getLong(query.getColumnIndex("predict_day"));
            String dayType = query.getString(query.getColumnIndex("day_type"));
            String result = query.getString(query.getColumnIndex("result"));
            long timestamp = query.getLong(query.getColumnIndex("timestamp"));
            DayTypeResult dayTypeResult = new DayTypeResult(targetDay, predictDay, dayType, result, timestamp);
            arrayList.add(dayTypeResult);
        }
        query.close();
        return arrayList;
    }

    public static Uri insertDayTypeResult(Context context, long targetDay, long predictDay, String dayType) {
        ContentValues values = new ContentValues();
        values.put("target_day", Long.valueOf(targetDay));
        values.put("predict_day", Long.valueOf(predictDay));
        values.put("day_type", dayType);
        // "NONE" marks a prediction that has not been graded yet; updateDayTypeResults overwrites
        // it.
        values.put("result", "NONE");
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = DayTypeResultUris.dayTypeResultUri;
        return contentResolver.insert(uri, values);
    }

    /**
     * Grades every row predicted for targetDay against actualDayType. It first collects id and
     * predicted type from each row and closes the cursor, then updates each row by its _id. When
     * the provider gives no cursor, nothing is updated.
     */
    public static void updateDayTypeResults(Context context, long targetDay, String actualDayType, long timestamp) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentResolver dbAccessor = contentResolver;
        String idColumn = "_id";
        String[] projection = {idColumn, "day_type"};
        String[] targetDayArgs = {Long.toString(targetDay)};
        Cursor query = dbAccessor.query(DayTypeResultUris.dayTypeResultUri, projection, "target_day=?", targetDayArgs, null);
        if (query == null) {
            return;
        }
        // Keys are the Integer row ids, so each row appears once in the map.
        HashMap idTypeMap = new HashMap();
        while (query.moveToNext()) {
            int id = query.getInt(query.getColumnIndex(idColumn));
            String type = query.getString(query.getColumnIndex("day_type"));
            idTypeMap.put(id, type);
        }
        query.close();
        Iterator it = idTypeMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String[] selectionArgs = {Integer.toString((Integer) entry.getKey())};
            ContentValues values = new ContentValues();
            String dayType = (String) entry.getValue();
            // A row predicting DayType.UNKNOWN gets "UNKNOWN" even when actualDayType is also
            // UNKNOWN, because that test runs first. Otherwise a matching prediction stays "TRUE"
            // and a mismatch becomes "FALSE".
            String result = "TRUE";
            if (dayType.equals(DayType.UNKNOWN.toString())) {
                result = "UNKNOWN";
            } else if (!dayType.equals(actualDayType)) {
                result = "FALSE";
            }
            values.put("result", result);
            values.put("timestamp", Long.valueOf(timestamp));
            contentResolver.update(DayTypeResultUris.dayTypeResultUri, values, "_id=?", selectionArgs);
        }
    }
}
