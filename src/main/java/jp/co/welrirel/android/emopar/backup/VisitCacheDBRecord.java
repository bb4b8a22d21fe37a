/*
 * Wraps visit cache entries from VisitDatabase as serializable records. getRecords copies the
 * entries within a time window, getRecordCount and getOldestTimestamp pass through to
 * VisitDatabase, and restoreToDB inserts each entry back with all ten fields.
 */
package jp.co.welrirel.android.emopar.backup;

import app.facility.VisitDatabase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class VisitCacheDBRecord implements Restorable {

        private static final long serialVersionUID = 8178013600423059292L;

    long mEnterTime;

    long mExitTime;

    String mLandmarkId;

    String mLandmarkName;

    double mLatitude;

    double mLongitude;

    long mPrevExitTime;


    /**
     * Holds the source entry's visitCount.
     */
    int mTimes;

    long mInsertTime;

    int mGenreCode;


    public VisitCacheDBRecord(long aEnterTime, long aExitTime, String aLandmarkId,String aLandmarkName,
                              double aLatitude, double aLongitude,long aPrevExitTime,int aTimes,long aInsertTime,
                              int aGenreCode){
        mEnterTime = aEnterTime;
        mExitTime = aExitTime;
        mLandmarkId = aLandmarkId;
        mLandmarkName = aLandmarkName;
        mLatitude = aLatitude;
        mLongitude = aLongitude;
        mPrevExitTime = aPrevExitTime;
        mTimes = aTimes;
        mInsertTime = aInsertTime;
        mGenreCode = aGenreCode;
    }
    public  static long getOldestTimestamp(Context context) {
        return VisitDatabase.getOldestInsertTime(context);
    }

    public static int getRecordCount(Context context) {
        // Counts by loading every entry between 0 and the current time and taking the size of the
        // list.
        return VisitDatabase.loadRecords(context,0L,System.currentTimeMillis()).size();
    }

    public static List<VisitCacheDBRecord> getRecords(Context context,long aStart,long aEnd) {


        List<VisitCacheDBRecord> ret = new ArrayList<>();
        // aStart and aEnd go straight to VisitDatabase.loadRecords, and the copies keep the order
        // that call returns.
        List<VisitDatabase.VisitRecord> records = VisitDatabase.loadRecords(context, aStart,aEnd);
        for (VisitDatabase.VisitRecord record : records) {
            ret.add(new VisitCacheDBRecord(record.enterTime, record.exitTime, record.landmarkId,
                                           record.landmarkName, record.latitude, record.longitude,
                                           record.prevExitTime, record.visitCount, record.insertTime,
                                           record.genreCode));
        }
        return ret;
    }
    @Override
    public void restoreToDB(Context context) {

        // Fields are passed in constructor order, with mTimes in the place that visitCount filled
        // when reading.
        VisitDatabase.insertVisit(context,mEnterTime, mExitTime, mLandmarkId, mLandmarkName, mLatitude, mLongitude, mPrevExitTime,
                mTimes, mInsertTime, mGenreCode);
    }
}
