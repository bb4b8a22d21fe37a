/*
 * Backs up and restores the boarding history table, whose rows pair a boarding id
 * (VEHICLE_DATA_ID_FROM) with an alighting id (VEHICLE_DATA_ID_TO). The static methods read the
 * row count and all rows from GetOnOffHistory.URI through the ContentResolver. restoreToDB inserts
 * one row for each record.
 */
package jp.co.welrirel.android.emopar.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.contact.GetOnOffHistory;

/**
 * 乗車履歴テーブルの一行分のデータ構造に対応.
 * 
 */
public class GetOnOffHistoryRecord implements Restorable{
    private static final long serialVersionUID = -4762053356260666769L;
    long mGetOnId;
    long mGetOffId;
    
    /**
     * 一行分の乗車データ構造.
     * 
     * @param getOnId    乗車履歴ID
     * @param getOffId    下車履歴ID
     */
    public GetOnOffHistoryRecord(long getOnId, long getOffId) {
        mGetOnId = getOnId;
        mGetOffId = getOffId;
    }
    
    /**
     * 乗車履歴の履歴数を取得する.
     * 
     * @param context    アプリのコンテキスト
     * @return    履歴数
     */
    public static int getRecordCount(Context context) {
        // Asks the provider for a single count(*) row instead of loading every row; a null cursor,
        // no row, or a missing count(*) column each give 0.
        String[] column = new String[]{ "count(*)" };
        
        Cursor c = context.getContentResolver().query(GetOnOffHistory.URI,
                column,
                null,
                null,
                null);
        if (c == null) {
            return 0;
        }
        
        if (!c.moveToFirst()) {
            c.close();
            return 0;
        }
        
        int count = 0;
        try {
            count = c.getInt(c.getColumnIndexOrThrow("count(*)"));
        } catch (IllegalArgumentException e) {
            count = 0;
        }
        
        c.close();
        return count;
        
    }
    
    /**
     * 乗車履歴テーブルから全履歴を取得する.
     * 
     * @param context    アプリのコンテキスト
     * @return    履歴レコード {@link GetOnOffHistoryRecord}のリスト
     */
    public static List<GetOnOffHistoryRecord> getRecords(Context context) {
        ArrayList<GetOnOffHistoryRecord> list = new ArrayList<GetOnOffHistoryRecord>();
        
        Cursor c = context.getContentResolver().query(GetOnOffHistory.URI, null, null, null, null);
        if (c == null) {
            return list;
        }
        
        if (!c.moveToFirst()) {
            c.close();
            return list;
        }
        
        list.ensureCapacity(c.getColumnCount());
        
        int colfrom = 0;
        int colto = 0;
        try {
            // Both column indexes are looked up once, before the loop; if either column is absent,
            // the cursor is closed and an empty list is returned.
            colfrom = c.getColumnIndexOrThrow("VEHICLE_DATA_ID_FROM");
            colto = c.getColumnIndexOrThrow("VEHICLE_DATA_ID_TO");
        } catch (IllegalArgumentException e) {
            c.close();
            return list;
        }
        // Uses do-while because moveToFirst above already placed the cursor on the first row; a
        // while(moveToNext) loop here would skip that row.
        do {
            long from = c.getLong(colfrom);
            long to = c.getLong(colto);
            GetOnOffHistoryRecord record = new GetOnOffHistoryRecord(from, to);
            list.add(record);
        } while (c.moveToNext());
        
        c.close();
        return list;
    }
    
    @Override
    public void restoreToDB(Context context) {
        ContentValues values = new ContentValues();
        values.put("VEHICLE_DATA_ID_FROM", mGetOnId);
        values.put("VEHICLE_DATA_ID_TO", mGetOffId);
        // An SQLException from the insert is swallowed, so a row that cannot be inserted is
        // skipped and the caller sees no error.
        try {
            context.getContentResolver().insert(GetOnOffHistory.URI, values);
        } catch (SQLException e) {
            //挿入できない場合は何もしない。
        }
    }
}
