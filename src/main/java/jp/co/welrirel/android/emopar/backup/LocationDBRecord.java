/*
 * Carries one location sample (time, coordinates, accuracy, provider) and moves samples between
 * the Locations content provider and this object form. Static queries report the row count, the
 * oldest time and the rows themselves, and restoreToDB writes one sample back through the
 * provider. Counting and fetching are both capped at RECORD_LIMIT rows. Callers pass and receive
 * milliseconds, but the queries compare TIME against bounds divided by 1000, and the oldest time
 * is multiplied by 1000.
 */
package jp.co.welrirel.android.emopar.backup;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.contact.Locations;

/**
 * Fields are package-private and final so that BackupDbWriter.writeLocations can bind them
 * directly in its batch insert.
 */
public class LocationDBRecord implements Restorable {
    
    // 保存するレコード件数
    public static int RECORD_LIMIT = 1200;
    
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -7419003459781084815L;
    
    final long mTimestamp;
    final double mLatitude;
    final double mLongitude;
    final float mAccuracy;
    final String mProvider;
    
    public LocationDBRecord(long timestamp, double latitude, double longitude,
            float accuracy, String provider) {
        mTimestamp = timestamp;
        mLatitude = latitude;
        mLongitude = longitude;
        mAccuracy = accuracy;
        mProvider = provider;
    }
    
    /**
     * Returns the current time when the cursor is null or the table is empty. Otherwise it returns
     * the earliest TIME times 1000, provided that TIME is below the current millis. The "limit 1"
     * appended to the sort order makes the provider return a single row.
     */
    public static long getOldestTimestamp(Context context) {
        long timestamp = System.currentTimeMillis();
        ContentResolver resolver = context.getContentResolver();
        String[] projection = new String[] {"TIME"};
        String sortOrder = "TIME ASC limit 1";
        Cursor cursor = resolver.query(Locations.CONTENT_URI, projection, null, null, sortOrder);
        if (cursor == null) {
            return timestamp;
        }
        if (cursor.moveToFirst()) {
            int index = cursor.getColumnIndex("TIME");
            long time = cursor.getLong(index);
            if (time < timestamp) {
                timestamp = time * 1000;
            }
        }
        cursor.close();
        return timestamp;
    }
    
    /**
     * Counts every row with count(*) but reports at most RECORD_LIMIT; for example, 3000 stored
     * rows give 1200.
     */
    public static int getRecordCount(Context context) {
        ContentResolver resolver = context.getContentResolver();
        String columns[] = new String[] { "count(*) AS count" };
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;

        int count = 0;
        Cursor cursor = resolver.query(Locations.CONTENT_URI, columns, selection,
                selectionArgs, sortOrder);
        if (cursor != null) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
        }

        return count > RECORD_LIMIT ? RECORD_LIMIT : count;
    }
    
    /**
     * Bounds are milliseconds cut to whole seconds by integer division, so 1,500,999 becomes 1500.
     * A bound that ends up 0 or below is left out, and with both left out every row matches. Rows
     * are read in ascending TIME order.
     */
    public static List<LocationDBRecord> getRecords(Context context, long startTimestamp, long endTimestamp) {
        List<LocationDBRecord> list = new ArrayList<LocationDBRecord>();
        ContentResolver resolver = context.getContentResolver();
        
        long startTime = startTimestamp / 1000;
        long endTime = endTimestamp / 1000;
        
        String selection = null;
        String[] selectionArgs = null;
        if (startTime > 0 && endTime > 0) {
            selection = "TIME BETWEEN ? AND ?";
            selectionArgs = new String[] { Long.toString(startTime), Long.toString(endTime) };
        } else if (startTime > 0){
            selection = "TIME >= ?";
            selectionArgs = new String[] { Long.toString(startTime) };
        } else if (endTime > 0){
            selection = "TIME <= ?";
            selectionArgs = new String[] { Long.toString(endTime) };
        }
        
        String sortOrder = "TIME ASC";
        Cursor cursor = resolver.query(Locations.CONTENT_URI, null, selection, selectionArgs, sortOrder);
        if (cursor == null) {
            return list;
        }
        // 件数がRECORD_LIMITを超える場合は、取得範囲に関わらず最新のRECORD_LIMIT件のみ取得する
        boolean hasNext = true;
        if (cursor.getCount() <= RECORD_LIMIT) {
            hasNext = cursor.moveToFirst();
        } else {
            // With 1500 matching rows the cursor starts at position 300 and reads positions 300 to
            // 1499.
            int toMoveIndex = cursor.getCount() - RECORD_LIMIT;
            hasNext = cursor.moveToPosition(toMoveIndex);
        }
        while (hasNext) {
            int index = cursor.getColumnIndex("TIME");
            long time = cursor.getLong(index);
            index = cursor.getColumnIndex("LATITUDE");
            double latitude = cursor.getDouble(index);
            index = cursor.getColumnIndex("LONGITUDE");
            double longitude = cursor.getDouble(index);
            index = cursor.getColumnIndex("ACCURACY");
            float accuracy = cursor.getFloat(index);
            index = cursor.getColumnIndex("PROVIDER");
            String provider = cursor.getString(index);
            LocationDBRecord record = new LocationDBRecord(time, latitude, longitude,
                    accuracy, provider);
            list.add(record);
            hasNext = cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    @Override
    public void restoreToDB(Context context) {
        ContentValues values = new ContentValues();
        values.put("TIME", Long.valueOf(mTimestamp));
        values.put("LATITUDE", Double.valueOf(mLatitude));
        values.put("LONGITUDE", Double.valueOf(mLongitude));
        values.put("ACCURACY", Float.valueOf(mAccuracy));
        values.put("PROVIDER", mProvider);
        context.getContentResolver().insert(Locations.CONTENT_URI, values);
    }

}
