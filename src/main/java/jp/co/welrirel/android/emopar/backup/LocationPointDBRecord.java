/*
 * Holds one row of the LocationPoints content provider table (timestamp, location key and point)
 * for backup and restore. getRecords reads rows oldest first within an optional time window, and
 * getRecordCount and getOldestTimestamp report the table's size and earliest time. restoreToDB
 * writes a record back as a new row under the same three column names getRecords reads.
 */
package jp.co.welrirel.android.emopar.backup;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.contact.LocationPoints;

public class LocationPointDBRecord implements Restorable {

    private static final long serialVersionUID = 6962092809740621264L;
    public static final int RECORD_LIMIT = 100;
    final long mTimestamp;
    final String mLocationKey;
    final float mPoint;

    public LocationPointDBRecord(final long timestamp, final String locationKey, final float point){
        this.mTimestamp = timestamp;
        this.mLocationKey = locationKey;
        this.mPoint = point;
    }

    /**
     * Returns the earliest TIMESTAMP in the LocationPoints table, and never a value later than now.
     * A null cursor or an empty table gives the current time, and a stored time in the future is
     * ignored.
     */
    public static long getOldestTimestamp(final Context context){
        long oldestTimestamp = System.currentTimeMillis();
        String[] projection = new String[]{ "TIMESTAMP" };

        ContentResolver contentResolver = context.getContentResolver();
        // Appending limit 1 to the ascending sort string asks the provider for only the earliest
        // row.
        Cursor c = contentResolver.query(LocationPoints.URI, projection, null, null, "TIMESTAMP ASC limit 1");
        if(c == null)
            return oldestTimestamp;
        if(c.moveToFirst()){
            long tmp = c.getLong(c.getColumnIndex("TIMESTAMP"));
            if(tmp < oldestTimestamp)
                oldestTimestamp = tmp;
        }
        c.close();
        return oldestTimestamp;
    }

    public static int getRecordCount(final Context context){
        int recordCount = 0;
        // count(*) yields one row whose first column is the row count, so an empty table gives 0.
        // A null cursor also leaves 0.
        Cursor c = context.getContentResolver().query(LocationPoints.URI, new String[]{"count(*) AS count"}, null, null, null);
        if(c != null) {
            c.moveToFirst();
            recordCount = c.getInt(0);
            c.close();
        }
        return recordCount;
    }

    public static List<LocationPointDBRecord> getRecords(Context context, long startTimestamp, long endTimestamp){

        String order = "TIMESTAMP ASC";
        String selection = null;
        String[] selectionArgs = null;
        // A bound of zero or less counts as absent. Both positive gives an inclusive BETWEEN; one
        // positive gives an open range; neither gives no selection, so every row is read. For
        // start 0 and end 5000 the filter is TIMESTAMP <= 5000.
        if(startTimestamp > 0 && endTimestamp > 0){
            selection = "TIMESTAMP BETWEEN ? AND ?";
            selectionArgs = new String[]{ Long.toString(startTimestamp), Long.toString(endTimestamp) };
        } else if(startTimestamp > 0) {
            selection = "TIMESTAMP >= ?";
            selectionArgs = new String[]{ Long.toString(startTimestamp) };
        } else if(endTimestamp > 0) {
            selection = "TIMESTAMP <= ?";
            selectionArgs = new String[]{ Long.toString(endTimestamp) };
        }

        List<LocationPointDBRecord> records = new ArrayList<>();
        // A null projection returns every column, which is why the three needed columns are looked
        // up by name below.
        Cursor c = context.getContentResolver().query(LocationPoints.URI, null, selection, selectionArgs, order);
        if(c == null)
            return records;
        for (boolean hasMore = c.moveToFirst(); hasMore; hasMore = c.moveToNext()) {
            long timestamp = c.getLong(c.getColumnIndex("TIMESTAMP"));
            String locationKey = c.getString(c.getColumnIndex("LOCATIONKEY"));
            float point = c.getFloat(c.getColumnIndex("POINT"));
            records.add(new LocationPointDBRecord(timestamp, locationKey, point));
        }
        c.close();
        return records;
    }

    @Override
    public void restoreToDB(final Context context){
        ContentValues values = new ContentValues();
        values.put("TIMESTAMP", mTimestamp);
        values.put("LOCATIONKEY", mLocationKey);
        values.put("POINT", mPoint);
        // Writes the same three columns getRecords reads, so a record read out and restored
        // reproduces that row's values.
        context.getContentResolver().insert(LocationPoints.URI, values);
    }
}
