/*
 * Backs up habit visit rows. getRecords copies VisitData entries from HabitRepository for a time
 * window into serializable records, and restoreToDB rebuilds a VisitData from the saved fields and
 * inserts it through HabitRepository. getOldestTimestamp reads the earliest STARTTIME directly
 * from the provider at Visits.URI.
 */
package jp.co.welrirel.android.emopar.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import app.db.HabitRepository;
import jp.co.welrirel.android.environment.db.contact.Visits;
import jp.co.welrirel.android.environment.db.data.VisitData;

public class VisitDBRecord implements Restorable {

    private static final long serialVersionUID = -3069390847679267100L;
    private int mGenreid;
    private long mStarttime;
    private long mIdletime;
    private String mGenre;
    private String mLandmarkid;
    private int mVisitCount;

    /**
     * Takes the six fields in the same order that getRecords reads them from VisitData's getters.
     */
    public VisitDBRecord(int aGenreid, long aStarttime, long aIdletime, String aGenre,
                         String aLandmarkid,int aVisitCount) {

        mGenreid = aGenreid;
        mStarttime = aStarttime;
        mIdletime = aIdletime;
        mGenre = aGenre;
        mLandmarkid = aLandmarkid;
        mVisitCount = aVisitCount;
    }

    public  static long getOldestTimestamp(Context context) {
        // Starts at the current time, which is returned when the query gives no cursor or the
        // table is empty.
        long ret = System.currentTimeMillis();

        String[] columns = {
                "STARTTIME",
        };
        // The LIMIT inside the sort string fetches only the earliest row.
        String orderBy =
                "STARTTIME ASC limit 1";

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(Visits.URI, columns, null, null, orderBy);
        if (cursor == null) {
            return ret;
        }
        if (cursor.moveToFirst()){
            int index = cursor.getColumnIndex("STARTTIME");
            long timestamp = cursor.getLong(index);
            // A start time later than now is ignored, so the result is never later than the moment
            // the method began.
            if (timestamp < ret){
                ret = timestamp;
            }
        }
        cursor.close();
        return ret;
    }

    public static int getRecordCount(Context context) {
        return HabitRepository.countVisits(context);
    }

    public static List<VisitDBRecord> getRecords(Context context,long aStart,long aEnd) {
        // The window bounds pass straight to loadVisits, and each entry is copied field by field
        // in the order returned.
        List<VisitData> voiceMonitoringDataList = (List<VisitData>) HabitRepository.loadVisits(context,
                                               aStart,aEnd);

        ArrayList<VisitDBRecord> voiceMonitoringDBRecordList = new ArrayList<VisitDBRecord>();

        for (VisitData voiceMonitoringData : voiceMonitoringDataList) {
            voiceMonitoringDBRecordList.add(new VisitDBRecord(
                    voiceMonitoringData.getGenreid(),
                    voiceMonitoringData.getStarttime(),
                    voiceMonitoringData.getIdletime(),
                    voiceMonitoringData.getGenre(),
                    voiceMonitoringData.getLandmarkid(),
                    voiceMonitoringData.getVisitCount()));
        }
        return voiceMonitoringDBRecordList;
    }

    /**
     * Read-only accessors for the saved fields; nothing in this class changes them after
     * construction.
     */
    public String getGenre() {
        return mGenre;
    }

    public int getGenreid() {
        return mGenreid;
    }

    public long getIdletime() {
        return mIdletime;
    }

    public String getLandmarkid() {
        return mLandmarkid;
    }

    public long getStarttime() {
        return mStarttime;
    }

    public int getVisitCount(){
        return mVisitCount;
    }
    @Override
    public void restoreToDB(Context context) {
        // The first VisitData argument is the fixed -1L rather than a saved value; the six saved
        // fields follow in constructor order.
        VisitData voiceMonitoringDBData = new VisitData(-1L,
                mGenreid,
                mStarttime,
                mIdletime,
                mGenre,
                mLandmarkid,
                mVisitCount);
        HabitRepository.insertVisit(context, voiceMonitoringDBData);
    }
}
