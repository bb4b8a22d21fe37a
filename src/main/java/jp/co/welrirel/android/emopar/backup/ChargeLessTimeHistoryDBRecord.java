/*
 * Backs up and restores the rows behind ChargeLessTime.URI_HISTORY. getOldestTimestamp reports the
 * earliest TIMESTAMP or the current time, and getRecordCount counts the rows. getRecords returns
 * rows in ascending TIMESTAMP order, optionally bounded by a range. restoreToDB inserts the value,
 * timestamp and last unplug timestamp of one record.
 */
package jp.co.welrirel.android.emopar.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import app.db.ChargeLessTimeStore;
import jp.co.welrirel.android.environment.db.contact.ChargeLessTime;
import jp.co.welrirel.android.environment.db.data.ChargeLessTimeData;

public class ChargeLessTimeHistoryDBRecord implements Restorable{
    private static final long serialVersionUID = -8925797112107503845L;

    /**
     * Record cap for history backup, set to 270.
     */
    public static final int RECORD_LIMIT = 270;
    ChargeLessTimeData mData;

    public ChargeLessTimeHistoryDBRecord(ChargeLessTimeData data) {
        mData = data;
    }
    /**
     * Defaults to the current time, so an empty table or a null cursor gives now rather than 0.
     */
    static public long getOldestTimestamp(Context context){
        long timestamp = System.currentTimeMillis();
        String[] projection = {"TIMESTAMP"};

        // LIMIT 1 rides on the order clause so only the smallest TIMESTAMP row is returned.
        String sortOrder = "TIMESTAMP ASC LIMIT 1";

        Cursor cursor = context.getContentResolver().query(
                ChargeLessTime.URI_HISTORY,
                projection,
                null,
                null,
                sortOrder);

        if (cursor != null) {
            int count = cursor.getCount();
            if ( count > 0 ) {
                cursor.moveToFirst();

                timestamp = cursor.getLong(
                        cursor.getColumnIndex("TIMESTAMP"));
            }
            cursor.close();
        }

        return timestamp;
    }
    static public int getRecordCount(Context context) {
        int cnt = 0;
        String[] projection = {"_ID" };

        Cursor cursor = context.getContentResolver().query(
                ChargeLessTime.URI_HISTORY,
                projection,
                null,
                null,
                null);

        if(cursor == null) {
            return 0;
        }

        cnt = cursor.getCount();
        cursor.close();

        return cnt;
    }

    static public List<ChargeLessTimeHistoryDBRecord> getRecords(Context context,
                                                             long timestampFrom,
                                                             long timestampTo){
        List<ChargeLessTimeHistoryDBRecord> result =
                new ArrayList<ChargeLessTimeHistoryDBRecord>();

        String sortOrder = "TIMESTAMP ASC";
        String selection = null;

        String[] selectionArgs = null;

        // A bound counts only when it is above 0. With from=1000 and to=0 the filter is TIMESTAMP
        // >= 1000; with both set it is an inclusive BETWEEN; with neither set it returns every
        // row.
        if (timestampFrom > 0 && timestampTo > 0) {
            selection = "TIMESTAMP BETWEEN ? AND ?";
            selectionArgs = new String[] {Long.toString(timestampFrom),
                    Long.toString(timestampTo)};
        } else if (timestampFrom > 0) {
            selection = "TIMESTAMP >= ?";
            selectionArgs = new String[] {Long.toString(timestampFrom)};
        } else if (timestampTo > 0) {
            selection = "TIMESTAMP <= ?";
            selectionArgs = new String[] {Long.toString(timestampTo)};
        }

        Cursor cursor = context.getContentResolver().query(
                ChargeLessTime.URI_HISTORY,
                null,
                selection,
                selectionArgs,
                sortOrder);

        if(cursor != null) {
            while(cursor.moveToNext()){
                ChargeLessTimeHistoryDBRecord record;
                // readData is used here, so diff columns are not carried for history rows.
                ChargeLessTimeData data = ChargeLessTimeStore.readData(cursor);

                record = new ChargeLessTimeHistoryDBRecord(data);

                result.add(record);
            }
            cursor.close();
        }

        return result;
    }

    @Override
    public void restoreToDB(Context context) {
        ContentValues contentVal;
        Uri uri;

        uri = ChargeLessTime.URI_HISTORY;

        contentVal = new ContentValues();
        // Only three columns are written; the provider is left to fill in the rest.
        contentVal.put("VALUE", mData.getValue());
        contentVal.put("TIMESTAMP", mData.getTimestamp());
        contentVal.put("LAST_UNPLUG_TIMESTAMP", mData.getLastUnplugTimestamp());

        context.getContentResolver().insert(uri, contentVal);
    }
}
