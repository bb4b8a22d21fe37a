/*
 * Backs up the time column of the open_history table for the last 30 days, and inserts each value
 * back as a new row on restore. Unlike the provider-based records, it opens the SQLite database
 * directly through SpeakCountHistoryHelper. Rows older than the cutoff are neither counted nor
 * backed up.
 */
package jp.co.welrirel.android.emopar.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.history2.SpeakCountHistoryHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 発話カウント履歴DBレコード
 */
public class SpeakCountHistoryDBRecord implements Restorable {
    
    /**
     * Java serialization stream identifier. Changing it makes previously written records of this
     * class fail to deserialize.
     */
    private static final long serialVersionUID = -8508928262328569099L;

    /**
     * Value of the time column, compared by the queries below against an epoch-millisecond cutoff.
     */
    final long mTimestamp;


    public SpeakCountHistoryDBRecord(long timestamp) {
        mTimestamp = timestamp;
    }

    /**
     * 発話カウント履歴DBテーブルのうち、30日前以降のレコード数を返します。
     * @param context コンテキスト
     * @return レコード数
     */
    public static int getRecordCount(Context context) {
        SQLiteDatabase db = SpeakCountHistoryHelper.getInstance(context).getReadableDatabase();
        
        final String whereSection = "time>=?";
        // The cutoff is the current time minus 30 calendar days in the default time zone, at the
        // same clock time. For example, March 31 at 10:00 gives March 1 at 10:00. Rows exactly at
        // the cutoff are included by >=.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -30);
        String whereValue[] = { String.valueOf(c.getTimeInMillis()) };
        Cursor cursor = db.query("open_history", null,
                whereSection, whereValue, null, null, null);
        int ret = cursor.getCount();
        cursor.close();
        
        return ret;
    }

    /**
     * 発話カウント履歴DBテーブルから30日前以降のレコードを取得します。
     * @param context コンテキスト
     * @return バックアップレコードのリスト
     */
    public static List<SpeakCountHistoryDBRecord> getRecords(Context context) {
        
        SQLiteDatabase db = SpeakCountHistoryHelper.getInstance(context).getReadableDatabase();
        final String whereSection = "time>=?";
        // The cutoff is computed again here, so a count taken earlier by getRecordCount can differ
        // if rows cross the cutoff in between.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -30);
        String whereValue[] = { String.valueOf(c.getTimeInMillis()) };
        Cursor cursor = db.query("open_history", null,
                whereSection, whereValue, null, null, null);
                
        ArrayList<SpeakCountHistoryDBRecord> ret = new ArrayList<SpeakCountHistoryDBRecord>();
        while (cursor.moveToNext()) {
            long timestamp = cursor.getLong(cursor.getColumnIndex("time"));
            ret.add(new SpeakCountHistoryDBRecord(timestamp));
        }
        cursor.close();

        return ret;
    }

    /*
     * (非 Javadoc)
     * @see Restorable#restoreToDB(android.content.Context)
     */
    @Override
    public void restoreToDB(Context context) {
        SQLiteDatabase db = SpeakCountHistoryHelper.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("time", mTimestamp);
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, and the returned row id
        // is not used here.
        db.insert("open_history", null, values);
    }
}
