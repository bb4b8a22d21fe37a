/*
 * Backs up the rows of the value table and the speak table for the ENTIRE and PAST_3MONTH periods,
 * tagging each row with its period name and with which table it came from. Value rows are read
 * with their diff fields; speak rows are read without them. restoreToDB parses the period name
 * back with Period.valueOf and calls insertDataToDB, which picks the table and the columns from
 * the speak flag.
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

public class ChargeLessTimeDBRecord implements Restorable{
    private static final long serialVersionUID = 8921131062136724825L;
    /**
     * mIsSpeakData picks the table on restore, mPeriodStr is the enum constant name, and mData
     * holds the row values.
     */
    boolean mIsSpeakData;
    String mPeriodStr;
    ChargeLessTimeData mData;
    /**
     * Only these periods are backed up here; history rows are handled by
     * ChargeLessTimeHistoryDBRecord.
     */
    static final private ChargeLessTime.Period PERIOD_ARRAY[] = {
            ChargeLessTime.Period.ENTIRE,
            ChargeLessTime.Period.PAST_3MONTH,
    };

    public ChargeLessTimeDBRecord(String periodStr, boolean isSpeakData, ChargeLessTimeData data) {
        mPeriodStr = periodStr;
        mIsSpeakData = isSpeakData;
        mData = data;
    }

    static public int getRecordCount(Context context) {
        int cnt = 0;
        String[] projection = {"_ID" };

        // For each period the value rows and then the speak rows are counted. For example, 10 and
        // 5 rows for ENTIRE plus 3 and 0 rows for PAST_3MONTH give 18. The speak table is queried
        // only when the value cursor is non-null.
        for (ChargeLessTime.Period period : PERIOD_ARRAY){
            Uri uri = (Uri) ChargeLessTimeStore.valueUris.get(period);

            Cursor cursor = context.getContentResolver().query(
                    uri,
                    projection,
                    null,
                    null,
                    null);

            if (cursor != null) {
                cnt += cursor.getCount();
                cursor.close();

                // The same cursor variable is reused for the speak query after the value cursor
                // has been closed.
                uri = (Uri) ChargeLessTimeStore.speakUris.get(period);

                cursor = context.getContentResolver().query(
                        uri,
                        projection,
                        null,
                        null,
                        null);

                if (cursor != null) {
                    cnt += cursor.getCount();
                    cursor.close();
                }
            }
        }

        return cnt;
    }

    static public List<ChargeLessTimeDBRecord> getRecords(Context context) {
        List<ChargeLessTimeDBRecord> result = new ArrayList<ChargeLessTimeDBRecord>();

        for (ChargeLessTime.Period period : PERIOD_ARRAY){
            Uri uri = (Uri) ChargeLessTimeStore.valueUris.get(period);

            Cursor cursor = context.getContentResolver().query(
                    uri,
                    null,
                    null,
                null,
                null);

            if (cursor != null) {
                while(cursor.moveToNext()){
                    // Value rows go through readDataWithDiff so VALUE_DIFF and TIMESTAMP_DIFF
                    // survive; speak rows below use readData.
                    ChargeLessTimeData data = ChargeLessTimeStore.readDataWithDiff(cursor);
                    // The period is stored as a string, which restoreToDB parses back with
                    // Period.valueOf, so it must match a constant name.
                    ChargeLessTimeDBRecord record = new ChargeLessTimeDBRecord(period.toString(),
                            false,
                            data);

                    result.add(record);
                }
                cursor.close();

                uri = (Uri) ChargeLessTimeStore.speakUris.get(period);

                cursor = context.getContentResolver().query(
                        uri,
                        null,
                        null,
                        null,
                        null);

                if (cursor != null) {
                    while(cursor.moveToNext()) {
                        ChargeLessTimeData data = ChargeLessTimeStore.readData(cursor);
                        ChargeLessTimeDBRecord record = new ChargeLessTimeDBRecord(period.toString(),
                                true,
                                data);

                        result.add(record);
                    }
                    cursor.close();
                }
            }
        }

        return result;
    }

    static public void insertDataToDB(Context context,
                                      ChargeLessTime.Period period,
                                      boolean isSpeakData,
                                      ChargeLessTimeData data){
        ContentValues contentVal;
        Uri uri;

        // Returns before any table lookup, so HISTORY data passed here is dropped.
        if (period == ChargeLessTime.Period.HISTORY) {
            // History is not used.
            return;
        }

        // Speak rows get three columns; value rows get the same three plus the two diff columns.
        if (isSpeakData) {
            uri = (Uri) ChargeLessTimeStore.speakUris.get(period);

            contentVal = new ContentValues();
            contentVal.put("VALUE", data.getValue());
            contentVal.put("TIMESTAMP", data.getTimestamp());
            contentVal.put("LAST_UNPLUG_TIMESTAMP", data.getLastUnplugTimestamp());

            context.getContentResolver().insert(uri, contentVal);
        }
        else {
            uri = (Uri) ChargeLessTimeStore.valueUris.get(period);

            contentVal = new ContentValues();
            contentVal.put("VALUE", data.getValue());
            contentVal.put("TIMESTAMP", data.getTimestamp());
            contentVal.put("LAST_UNPLUG_TIMESTAMP", data.getLastUnplugTimestamp());
            contentVal.put("VALUE_DIFF", data.getValueDiff());
            contentVal.put("TIMESTAMP_DIFF", data.getTimestampDiff());

            context.getContentResolver().insert(uri, contentVal);
        }
    }

    @Override
    public void restoreToDB(Context context) {
        // valueOf throws IllegalArgumentException when mPeriodStr names no Period constant.
        ChargeLessTime.Period period = ChargeLessTime.Period.valueOf(mPeriodStr);

        insertDataToDB(context, period, mIsSpeakData, mData);
    }
}
