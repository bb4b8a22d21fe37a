/*
 * Snapshots spot visit rows from the provider at Spot2.URI_VISIT as serializable records and
 * writes them back on restore. The static helpers read the oldest insert time, the row count, and
 * the rows within an insert-time window in ascending order. restoreToDB packs the fields into a
 * BrisaLor2Data and hands it to SpotRepository.SpotDao.insertVisit.
 */
package jp.co.welrirel.android.emopar.backup;

import app.db.SpotRepository;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.contact.Spot2;
import jp.co.welrirel.android.environment.db.contact.BrisaLor2Data;

public class SpotVisitDBRecord implements Restorable {

    private static final long serialVersionUID = -8603404252059875496L;
    int mIndex;
    String mName;
    double mLatitude;
    double mLongitude;
    long mStartTime;
    long mEndTime;
    String mEmbedding;
    long mInsertTime;
    public SpotVisitDBRecord(int aIndex, String aName, double aLatitude,
                             double aLongitude, long aStartTime, long aEndTime, String aEmbedding,long aInsertTime) {
        mIndex = aIndex;
        mName=aName;
        mLatitude=aLatitude;
        mLongitude=aLongitude;
        mStartTime=aStartTime;
        mEndTime=aEndTime;
        mEmbedding=aEmbedding;
        mInsertTime=aInsertTime;
    }

    public static long getOldestTimestamp(Context context) {
        // This default is returned when there are no rows or the query gives no cursor, so an
        // empty table reports the current time.
        long ret = System.currentTimeMillis();
        String[] columns = {
                "insert_time",
        };
        // The LIMIT clause rides inside the sort order string, so only the oldest row is fetched.
        String orderBy =
                "insert_time ASC LIMIT 1";
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(Spot2.URI_VISIT, columns, null, null, orderBy);
        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();

                int index = cursor.getColumnIndex("insert_time");
                ret = cursor.getLong(index);
            }
            cursor.close();
        }
        return ret;
    }

    public static int getRecordCount(Context context) {
        String[] columns = {
                "_index"
        };
        ContentResolver cr = context.getContentResolver();
        // Counts rows by fetching the _index column of every row. A null cursor counts as 0.
        Cursor cursor = cr.query(Spot2.URI_VISIT, columns, null, null, null);
        if (cursor == null) {
            return 0;
        }
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public static List<SpotVisitDBRecord> getRecords(Context context, long start, long end) {
        ArrayList<SpotVisitDBRecord> ret = new ArrayList<>();

        String where = null;
        String[] args = null;

        // A bound of 0 or less is left open. Start 1000 with end 0 yields "insert_time >= ?" with
        // "1000", and with both unset every row is returned. BETWEEN includes both ends.
        if (start > 0 && end > 0) {
            where = "insert_time BETWEEN ? AND ?";
            args = new String[]{Long.toString(start), Long.toString(end)};
        }
        else if (start > 0) {
            where = "insert_time >= ?";
            args = new String[]{Long.toString(start)};
        }
        else if (end > 0) {
            where = "insert_time <= ?";
            args = new String[]{Long.toString(end)};
        }
        String sortOrder = "insert_time ASC";

        ContentResolver cr = context.getContentResolver();
        // Every column is fetched, and rows come back oldest first by insert time.
        Cursor cursor = cr.query(Spot2.URI_VISIT, null, where, args, sortOrder);
        if (cursor == null) {
            return ret;
        }
        while (cursor.moveToNext()) {
            // Column indices are looked up by name on every row, though they do not change between
            // rows.
            int index = cursor.getColumnIndex("_index");
            int iIndex=cursor.getInt(index);

            index = cursor.getColumnIndex("name");
            String sName=cursor.getString(index);

            index = cursor.getColumnIndex("latitude");
            double dLatitude=cursor.getDouble(index);

            index = cursor.getColumnIndex("longitude");
            double dLongitude=cursor.getDouble(index);

            index = cursor.getColumnIndex("visit_start");
            long lVisitStart=cursor.getLong(index);

            index = cursor.getColumnIndex("visit_end");
            long lVisitEnd=cursor.getLong(index);

            index = cursor.getColumnIndex("embedding");
            String sEmbedding=cursor.getString(index);

            index = cursor.getColumnIndex("insert_time");
            long insertTime = cursor.getLong(index);
            // The column values go into the constructor in its own order, with visit_start and
            // visit_end filling the start and end times.
            ret.add(new SpotVisitDBRecord(iIndex, sName, dLatitude, dLongitude,lVisitStart,lVisitEnd,sEmbedding,insertTime));
        }
        cursor.close();

        return ret;
    }

    @Override
    public void restoreToDB(Context context) {
        // All eight saved fields, including the stored index and insert time, are passed through
        // as they are.
        BrisaLor2Data record = new BrisaLor2Data(mIndex, mName, mLatitude,mLongitude,mStartTime,mEndTime,mEmbedding,mInsertTime);
        SpotRepository.SpotDao.insertVisit(context, record);
    }

}
