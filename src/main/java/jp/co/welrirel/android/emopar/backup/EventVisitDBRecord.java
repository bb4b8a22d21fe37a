/*
 * Carries one row of the event visit table between the content provider and a backup. The static
 * readers query EventInfo2.URI_VISIT through the ContentResolver: they find the oldest
 * insert_time, count the rows, and load the rows inside an insert_time window. Each loaded record
 * can later write itself back through EventDbKt.saveVisit in restoreToDB. Records hold only the
 * six column values and share no state. Each reader opens its own cursor and closes it before
 * returning normally.
 */
package jp.co.welrirel.android.emopar.backup;

import app.db.EventDbKt;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.contact.EventInfo2;
import jp.co.welrirel.android.environment.db.contact.VisitEventInfo2Data;

/**
 * イベント滞在テーブルの一行分のデータに対応したクラス.
 * 
 */
public class EventVisitDBRecord implements Restorable{
    private static final long serialVersionUID = -8603404252059875496L;
    int mIndex;
    String mName;
    long mStartTime;
    long mEndTime;
    String mEmbedding;
    long mInsertTime;
    
    /**
     * イベント滞在レコード構造体.
     * 
     * @param index    インデックス
     * @param name    イベント名称
     * @param startTime    滞在開始時刻
     * @param endTime    滞在終了時刻
     * @param embedding    埋め込みデータ
     * @param insertTime    登録タイムスタンプ
     */
    public EventVisitDBRecord(int index, String name,
            long startTime, long endTime, String embedding, long insertTime) {
        mIndex = index;
        mName = name;
        mStartTime = startTime;
        mEndTime = endTime;
        mEmbedding = embedding;
        mInsertTime = insertTime;
    }
    
    /**
     * 保持データの開始時刻を取得します.
     * 
     * @param context    コンテキスト
     * @return    最古のレコード時刻 ミリ秒
     */
    public static long getOldestTimestamp(Context context) {
        // Falls back to the current time when the cursor is null or the table is empty, so a
        // caller with no stored data gets a start time of now.
        long oldest = System.currentTimeMillis();
        
        String[] projection = {"insert_time"};
        // LIMIT 1 is carried by the sort-order argument, so only the row with the earliest
        // insert_time is requested; this depends on the provider placing the sort order at the end
        // of its SQL.
        String order = "insert_time ASC LIMIT 1";
        Cursor c = context.getContentResolver().query(EventInfo2.URI_VISIT, projection,
                null, null, order);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                long date = c.getLong(c.getColumnIndex("insert_time"));
                oldest = date;
            }
            c.close();
        }
        return oldest;
    }
    
    /**
     * 履歴数を取得します.
     * 
     * @param context    アプリの{@link Context}
     * @return    履歴数
     */
    public static int getRecordCount(Context context) {
        
        // Counts by loading the _index column of every row and reading getCount, so the cost grows
        // with the table size; a null cursor counts as zero.
        String[] columnList = new String[]{"_index"};
        Cursor c = context.getContentResolver().query(EventInfo2.URI_VISIT, columnList,
                null, null, null);
        if (c == null) {
            return 0;
        }
        
        int count = c.getCount();
        c.close();
        return count;
    }
    
    /**
     * 滞在履歴テーブルのレコードを取得する.
     * 
     * @param context    コンテキスト
     * @param from    取得開始時刻 ミリ秒
     * @param to    取得終了時刻 ミリ秒
     * @return    {@link EventVisitDBRecord}のリスト
     */
    public static List<EventVisitDBRecord> getRecords(Context context,
            long from, long to) {
        ArrayList<EventVisitDBRecord> list = new ArrayList<EventVisitDBRecord>();
        
        String where = null;
        String[] args = null;
        // A bound of zero or less leaves that side open: from=1000, to=0 gives insert_time >=
        // 1000, from=1000, to=2000 gives the inclusive BETWEEN, and both zero or less selects
        // every row.
        if (from > 0 && to > 0) {
            where = "insert_time BETWEEN ? AND ?";
            args = new String[] {
                    Long.toString(from), Long.toString(to)
            };
        } else if (from > 0) {
            where = "insert_time >= ?";
            args = new String[] {
                Long.toString(from)  
            };
        } else if (to > 0) {
            where = "insert_time <= ?";
            args = new String[] {
                Long.toString(to)
            };
        }
        
        String sort = "insert_time ASC";
        
        // A null projection returns all columns, which the loop below reads by name; rows arrive
        // with the oldest insert_time first, and a null cursor yields an empty list.
        Cursor c = context.getContentResolver().query(EventInfo2.URI_VISIT, null,
                where, args, sort);
        
        if (c == null) {
            return list;
        }
        
        while (c.moveToNext()) {
            int index = c.getInt(c.getColumnIndex("_index"));
            String name = c.getString(c.getColumnIndex("name"));
            long startTime = c.getLong(c.getColumnIndex("visit_start"));
            long endTime = c.getLong(c.getColumnIndex("visit_end"));
            String embedding = c.getString(c.getColumnIndex("embedding"));
            long insertTime = c.getLong(c.getColumnIndex("insert_time"));
            EventVisitDBRecord record = new EventVisitDBRecord(index, name, startTime,
                    endTime, embedding, insertTime);
            list.add(record);
        }
        
        c.close();
        return list;
    }
    
    @Override
    public void restoreToDB(Context content) {
        // Rebuilds the row from the same six saved values, including the saved _index, and hands
        // it to saveVisit for writing.
        EventDbKt.saveVisit(content, new VisitEventInfo2Data(mIndex, mName, mStartTime, mEndTime, mEmbedding, mInsertTime));
        
    }
}
