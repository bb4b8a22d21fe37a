/*
 * Static access to the visit_cache table through the shared VisitCacheHelper. insertVisit writes
 * one visit unless a row with the same enter time and landmark name already exists. loadVisits
 * reads rows by enter time into CloudVisitEvent objects, while loadRecords reads rows by insert
 * time into plain VisitRecord holders. getOldestInsertTime reports how far back the cache reaches,
 * and clear empties it.
 */
package app.facility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public abstract class VisitDatabase {
    /**
     * @param context {@code Context}
     * @return the insertTime of the oldest data
     */
    public static long getOldestInsertTime(Context context) {
        String[] columns = {"insert_time"};
        Cursor cursor = VisitDatabase.openReadable(context)
                .query("visit_cache", columns, null, null, null, null, "insert_time ASC LIMIT 1");
        if(cursor == null) {
            return System.currentTimeMillis();
        }
        long oldestTime = cursor.moveToNext() ? cursor.getLong(cursor.getColumnIndex("insert_time"))
                : System.currentTimeMillis();
        cursor.close();
        return oldestTime;
    }

    /**
     * Reads and writes go through the same helper singleton, so the first open of either kind
     * creates or upgrades the file.
     */
    private static SQLiteDatabase openReadable(final Context context) {
        return VisitCacheHelper.getInstance(context).getReadableDatabase();
    }

    /**
     * Both bounds are inclusive milliseconds compared to enter_time, and rows come back oldest
     * first. Each event id joins landmark id and enter time: landmark L1 entered at 1000 gives
     * L1_1000. The description embeds the visit count.
     */
    public static List<CloudVisitEvent> loadVisits(Context ctx, long startTime, long endTime) {
        String selection = "enter_time BETWEEN ? AND ?";
        String[] selectionArgs = {Long.toString(startTime), Long.toString(endTime)};

        String[] columns = {"enter_time", "landmark_id", "landmark_name", "landmark_latitude", "landmark_longitude",
                "exit_time", "prev_exit_time", "times", "genre_code"};
        Cursor cursor = VisitDatabase.openReadable(ctx)
                .query("visit_cache", columns, selection, selectionArgs, null, null, "enter_time ASC");
        List<CloudVisitEvent> visitList = new ArrayList<>();
        while (cursor.moveToNext()) {
            long enter_time_key = cursor.getLong(cursor.getColumnIndex("enter_time"));
            String landmark_id = cursor.getString(cursor.getColumnIndex("landmark_id"));
            String landmark_name = cursor.getString(cursor.getColumnIndex("landmark_name"));
            double landmark_latitude = cursor.getDouble(cursor.getColumnIndex("landmark_latitude"));
            double landmark_longitude = cursor.getDouble(cursor.getColumnIndex("landmark_longitude"));
            long exit_time = cursor.getLong(cursor.getColumnIndex("exit_time"));
            long prev_exit_time = cursor.getLong(cursor.getColumnIndex("prev_exit_time"));
            int times = cursor.getInt(cursor.getColumnIndex("times"));
            int genreCode = cursor.getInt(cursor.getColumnIndex("genre_code"));

            String id = landmark_id + "_" + enter_time_key;
            String description = "訪れました " + times + "回目";
            visitList.add(new CloudVisitEvent(ctx, id, landmark_name, description, landmark_latitude, landmark_longitude,
                    times, enter_time_key, exit_time, prev_exit_time, LocationEvent.EventType.VISIT,
                    genreCode));
        }
        cursor.close();
        return visitList;
    }

    /**
     * @param ctx       {@code Context}
     * @param startTime start time of the time period (millisec, UTC)
     * @param endTime   end time of the time period (millisec, UTC)
     * @return visit records inserted in the time period <br>
     *         all records if neither startTime nor endTime is positive.
     */
    public static List<VisitRecord> loadRecords(Context ctx, long startTime, long endTime) {
        String sel;
        String[] selArgs;
        // Retrieve records for the input period
        if (startTime > 0 && endTime > 0) {
            selArgs = new String[]{Long.toString(startTime), Long.toString(endTime)};
            sel = "insert_time BETWEEN ? AND ?";
        } else if (startTime > 0) { // Retrieve records since startTime
            selArgs = new String[]{Long.toString(startTime)};
            sel = "insert_time >= ?";
        } else if (endTime > 0) { // Retrieve records until endTime
            selArgs = new String[]{Long.toString(endTime)};
            sel = "insert_time <= ?";
        } else {
            sel = null;
            selArgs = null;
        }

        String[] columns = {"enter_time", "exit_time", "landmark_id", "landmark_name", "landmark_latitude",
                "landmark_longitude", "prev_exit_time", "times", "insert_time", "genre_code"};
        // Rows come back ordered by insert time, oldest first.
        Cursor cursor = VisitDatabase.openReadable(ctx)
                .query("visit_cache", columns, sel, selArgs, null, null, "insert_time ASC");
        List<VisitRecord> recordList = new ArrayList<>();
        while (cursor.moveToNext()) {
            long enter_time_key = cursor.getLong(cursor.getColumnIndex("enter_time"));
            long exit_time = cursor.getLong(cursor.getColumnIndex("exit_time"));
            String landmark_id = cursor.getString(cursor.getColumnIndex("landmark_id"));
            String landmark_name = cursor.getString(cursor.getColumnIndex("landmark_name"));
            double landmark_latitude = cursor.getDouble(cursor.getColumnIndex("landmark_latitude"));
            double landmark_longitude = cursor.getDouble(cursor.getColumnIndex("landmark_longitude"));
            long prev_exit_time = cursor.getLong(cursor.getColumnIndex("prev_exit_time"));
            int times = cursor.getInt(cursor.getColumnIndex("times"));
            long insert_time = cursor.getLong(cursor.getColumnIndex("insert_time"));
            int genreCode = cursor.getInt(cursor.getColumnIndex("genre_code"));

            recordList.add(new VisitDatabase.VisitRecord(enter_time_key, exit_time, landmark_id, landmark_name,
                    landmark_latitude, landmark_longitude, prev_exit_time, times, insert_time, genreCode));
        }
        cursor.close();
        return recordList;
    }

    private static SQLiteDatabase openWritable(final Context context) {
        return VisitCacheHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * Returns the existing row's _id when a row with the same enter time and landmark name is
     * found, and -1 when the lookup cursor is null. Otherwise it returns the new row id from
     * SQLiteDatabase.insert, which is -1 when the insert fails, for example on the unique visit
     * count and name key.
     */
    public static long insertVisit(final Context context, long enterTime, long exitTime, String landmarkId,
            String landmarkName, double landmarkLatitude, double landmarkLongitude, long prevExitTime, int times,
            long insertTime, int genreCode) {
        // Duplicates are matched on enter time and name, a different pair from the table's unique
        // key on visit count and name.
        String selection = "enter_time=? and landmark_name=?";
        String[] selectionArgs = {Long.toString(enterTime), landmarkName};
        String[] columns = {"_id"};
        Cursor cursor = VisitDatabase.openReadable(context)
                .query("visit_cache", columns, selection, selectionArgs, null, null, null);
        if (cursor == null) {
            return -1L;
        }
        if (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            cursor.close();
            return id;
        }
        cursor.close();
        final ContentValues values = new ContentValues();
        values.put("enter_time", enterTime);
        values.put("exit_time", exitTime);
        values.put("landmark_id", landmarkId);
        values.put("landmark_name", landmarkName);
        values.put("landmark_latitude", landmarkLatitude);
        values.put("landmark_longitude", landmarkLongitude);
        // CloudVisitEvent passes the time the response was processed, which is shared by all rows
        // of one fetch.
        values.put("insert_time", insertTime);
        values.put("genre_code", genreCode);
        // A previous exit time of 0 means none and leaves the column unset.
        if (prevExitTime != 0) {
            values.put("prev_exit_time", prevExitTime);
        }
        values.put("times", times);
        return VisitDatabase.openWritable(context).insert("visit_cache", null, values);
    }

    /**
     * Deletes every row but keeps the table and its trigger.
     */
    public static void clear(Context context) {
        openWritable(context).delete("visit_cache", null, null);
    }

    /**
     * Immutable copy of one cached row as read by loadRecords. The constructor takes latitude and
     * longitude before prevExitTime, unlike the field order, so positional arguments must follow
     * the constructor.
     */
    public static class VisitRecord {
        public final long enterTime;
        public final long exitTime;
        public final String landmarkId;
        public final String landmarkName;
        public final long prevExitTime;
        public final int visitCount;
        public final long insertTime;
        public final double latitude;
        public final double longitude;
        public final int genreCode;

        public VisitRecord(long enterTime, long exitTime, String landmarkId, String landmarkName, double latitude,
                double longitude, long prevExitTime, int visitCount, long insertTime, int genreCode) {
            this.enterTime = enterTime;
            this.exitTime = exitTime;
            this.landmarkId = landmarkId;
            this.landmarkName = landmarkName;
            this.latitude = latitude;
            this.longitude = longitude;
            this.prevExitTime = prevExitTime;
            this.visitCount = visitCount;
            this.insertTime = insertTime;
            this.genreCode = genreCode;
        }
    }
}
