/*
 * Carries one life-habit history row (habit type, time-of-day type, timestamp, points) between
 * HabitRepository and a backup. The static methods read the oldest DAYTIME through the
 * ContentResolver, and read the row count and a time window of rows through HabitRepository. Each
 * HabitHistoryData in that window is copied into an immutable record. restoreToDB turns a record
 * back into HabitHistoryData and inserts it. The getters expose the values, and getDayType derives
 * the weekday from the timestamp.
 */
package jp.co.welrirel.android.emopar.backup;

import app.db.HabitRepository;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.welrirel.android.environment.db.contact.EnvInteligenceDBData;
import jp.co.welrirel.android.environment.db.data.HabitHistoryData;

/**
 * 生活履歴テーブルの1行分のデータ構造に対応.
 * 
 */
public class HabitHistoryDBRecord implements Restorable{
    private static final long serialVersionUID = -5134420865678458097L;
    public static final int RECORD_LIMIT = 1500;
    private final int mHabitTypeId;
    private final int mClockTypeId;
    private final long mTimestamp;
    private final int mPoint;
    
    /**
     * 生活履歴テーブルの一行分のデータ構造.
     * 
     * @param habitTypeID   習慣行動種類ID
     * @param clockTypeID   時間帯種類ID
     * @param timestamp 記録日時
     * @param point 履歴点数
     */
    public HabitHistoryDBRecord(int habitTypeID, int clockTypeID, long timestamp, int point) {
        mHabitTypeId  = habitTypeID;
        mClockTypeId = clockTypeID;
        mTimestamp = timestamp;
        mPoint = point;
    }
    
    /**
     * 保持データの開始時刻を取得します.
     * 
     * @param context    コンテキスト
     * @return    最古のレコード時刻 ミリ秒
     */
    public static long getOldestTimestamp(Context context) {
        long oldest = System.currentTimeMillis();
        String[] projection = { 
                "DAYTIME"
        };
        
        // LIMIT 1 is carried by the sort-order argument, so only the row with the earliest DAYTIME
        // is requested.
        String order = "DAYTIME ASC limit 1";
        Cursor cursor = context.getContentResolver().query(
                EnvInteligenceDBData.HabitHistory.URI, 
                projection, null, null, order);
        if (cursor == null) {
            return oldest;
        }
        
        if (cursor.moveToFirst()) {
            long date = cursor.getLong(
                    cursor.getColumnIndex("DAYTIME"));
            // Keeps the result no later than now: a stored DAYTIME in the future is ignored and
            // the current time is returned. A null cursor or an empty table also yields now.
            if (date < oldest) {
                oldest = date;
            }
        }
        cursor.close();
        return oldest;
    }
    
    /**
     * 履歴数を取得します.
     * 
     * @param context    アプリの{@link Context}
     * @return    履歴数
     */
    public static int getRecordCount(Context context) {
        return HabitRepository.countHabitHistories(context);
    }
    
    /**
     * データベースから指定期間内の生活履歴を読み込む.
     * 
     * @param context    アプリのコンテキスト
     * @param from    開始時刻 ミリ秒
     * @param to    終了時刻    ミリ秒
     * @return リスト habittype, clocktype, timestamp, pointの順で格納
     */
    public static List<HabitHistoryDBRecord> getRecords(Context context, long from, long to) {
        // The handling of from and to is whatever getHabitHistoriesInRange applies; each returned
        // entity is copied field by field into a record.
        List<HabitHistoryData> roomList = HabitRepository.getHabitHistoriesInRange(context, from, to);
        List<HabitHistoryDBRecord> restoreList = new ArrayList<HabitHistoryDBRecord>();

        for (HabitHistoryData entity : roomList) {
            restoreList.add(new HabitHistoryDBRecord(
                entity.getHabitTypeId(),
                entity.getClockTypeId(),
                entity.getTimestamp(),
                entity.getPoint()
            ));
        }
        return restoreList;
    }
    
    /**
     * @return clocktypeを戻します。
     */
    public int getClockTypeId() {
        return mClockTypeId;
    }
    
    /**
     * {@link Calendar}の値で曜日を取得する.
     * 
     * @return    曜日
     */
    public int getDayType() {
        
        // A negative timestamp gives -1 instead of a weekday.
        if (mTimestamp < 0) {
            return -1;
        }
        // Uses the default time zone, so the result (Calendar.SUNDAY=1 to SATURDAY=7) can shift
        // near midnight. For example, timestamp 0 is a Thursday (5) in UTC but a Wednesday (4) in
        // zones west of UTC.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mTimestamp);
        return cal.get(Calendar.DAY_OF_WEEK);
    }
    
    /**
     * @return habit typeを戻します。
     */
    public int getHabitTypeId() {
        return mHabitTypeId;
    }
    
    /**
     * @return pointを戻します。
     */
    public int getPoint() {
        return mPoint;
    }
    
    /**
     * @return timestampを戻します。
     */
    public long getTimestamp() {
        return mTimestamp;
    }
    
    @Override
    public void restoreToDB(Context context) {
        // The record keeps no row id, so -1L fills the first HabitHistoryData argument; the other
        // four values are written exactly as saved.
        HabitRepository.insertHabitHistory(context,
            new HabitHistoryData(
                -1L, 
                mHabitTypeId,
                mClockTypeId,
                mTimestamp,
                mPoint
            )
        );
    }
}
