/*
 * Copies rows of the table at PrefVisit.URI into serializable records through the content
 * provider, and inserts them back on restore. Each record holds one row's PREFID, VISITTIME,
 * LASTVISITTIME and STAYTIME. The static methods read the table, and restoreToDB writes one row
 * with the same four columns.
 */
package jp.co.welrirel.android.emopar.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.contact.PrefVisit;

/**
 * 訪問都道府県DBレコード
 */
public class PrefVisitDBRecord implements Restorable {
    /**
     * Java serialization stream identifier. Changing it makes records of this class that were
     * written earlier fail to deserialize.
     */
    private static final long serialVersionUID = 789985893608597800L;

    String mPrefId;
    long mVisitTime;
    long mLastVisitTime;
    long mStayTime;

    public PrefVisitDBRecord(String prefId, long visitTime, long lastVisitTime, long stayTime) {
        mPrefId = prefId;
        mVisitTime = visitTime;
        mLastVisitTime = lastVisitTime;
        mStayTime = stayTime;
    }

    /**
     * 訪問都道府県DBレコードのうち、もっとも古い訪問日を取得します。
     * @param context コンテキスト
     * @return 訪問日時。レコードが存在しない場合は、現在の日時を返却。
     */
    public static long getOldestTimestamp(Context context) {
        // Starts from the current time, so an empty table, a null cursor, or an oldest VISITTIME
        // later than now all yield now.
        long ret = System.currentTimeMillis();
        String[] projection = new String[] { "VISITTIME" };
        // The sort order string carries "limit 1", so at most the single row with the smallest
        // VISITTIME comes back.
        Cursor cursor = context.getContentResolver().query(PrefVisit.URI,
                projection, null, null, "VISITTIME ASC limit 1");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long time = cursor.getLong(cursor.getColumnIndex("VISITTIME"));
                if (time < ret) {
                    ret = time;
                }
            }
            cursor.close();
        }

        return ret;
    }

    /**
     * 訪問都道府県DBテーブルのレコード数を返します。
     * @param context コンテキスト
     * @return レコード数
     */
    public static int getRecordCount(Context context) {
        int ret = 0;

        // The aggregate returns one row whose first column is the count, read by index 0 below. A
        // null cursor or a missing row leaves 0.
        String[] projection = new String[] { "count(*) AS count" };
        Cursor cursor = context.getContentResolver().query(PrefVisit.URI,
                projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ret = cursor.getInt(0);
            }
            cursor.close();
        }

        return ret;
    }

    /**
     * 訪問都道府県DBテーブルからレコードを取得します。
     * @param context コンテキスト
     * @param start 開始日
     * @param end 終了日
     *
     * @return バックアップレコードのリスト
     */
    public static List<PrefVisitDBRecord> getRecords(Context context,
            long start, long end) {
        List<PrefVisitDBRecord> ret = new ArrayList<PrefVisitDBRecord>();

        String whereStr = null;
        String[] args = null;
        // A bound of 0 or less means no limit on that side. With both sides unbounded, whereStr
        // stays null and every row is returned. BETWEEN is inclusive, so start=1000 and end=2000
        // keeps visits at both 1000 and 2000.
        if ((start > 0) && (end > 0)) {
            //  期間指定
            args = new String[] { Long.toString(start), Long.toString(end) };
            whereStr = "VISITTIME BETWEEN ? AND ?";
        } else if (start > 0) {
            //  開始指定
            args = new String[] { Long.toString(start) };
            whereStr = "VISITTIME >= ?";
        } else if (end > 0) {
            //  終了指定
            args = new String[] { Long.toString(end) };
            whereStr = "VISITTIME <= ?";
        }

        Cursor cursor = context.getContentResolver().query(PrefVisit.URI,
                null, whereStr, args, "VISITTIME ASC");
        if (cursor != null) {
            // Rows come in ascending VISITTIME order, so the list is oldest first.
            while (cursor.moveToNext()) {
                String prefId = cursor.getString(cursor.getColumnIndex("PREFID"));
                long visitTime = cursor.getLong(cursor.getColumnIndex("VISITTIME"));
                long lastTime = cursor.getLong(cursor.getColumnIndex("LASTVISITTIME"));
                long stayTime = cursor.getLong(cursor.getColumnIndex("STAYTIME"));

                ret.add(new PrefVisitDBRecord(prefId, visitTime, lastTime, stayTime));
            }
            cursor.close();
        }

        return ret;
    }

    /*
     * (非 Javadoc)
     * @see Restorable#restoreToDB(android.content.Context)
     */
    @Override
    public void restoreToDB(Context context) {
        ContentValues values = new ContentValues();
        values.put("PREFID", mPrefId);
        values.put("VISITTIME", mVisitTime);
        values.put("LASTVISITTIME", mLastVisitTime);
        values.put("STAYTIME", mStayTime);
        // Inserts a new row with the backed-up values; nothing here looks for an existing row with
        // the same PREFID.
        context.getContentResolver().insert(PrefVisit.URI, values);
    }
}
