/*
 * Backs up and restores the START_TIME values in the table at OperatingTime.URI. getRecordCount
 * asks the provider for a count(*), and getRecords turns every row into an instance holding its
 * start time. restoreToDB inserts that single column as a new row.
 */
package jp.co.welrirel.android.emopar.backup;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.contact.OperatingTime;

/**
 * 装置動作履歴のデータベースレコードを表すデータクラス。
 */
public class OperationHistoryDBRecord implements Restorable {

    /**
     * Serialization stamp; keep it fixed so stored instances still deserialize.
     */
    private static final long serialVersionUID = -6416660877158381574L;

    /**
     * START_TIME of one row, the only value this record keeps and restores.
     */
    final long mStartTime;

    /**
     * {@link OperationHistoryDBRecord} のインスタンスを生成する。
     *
     * @param startTime 装置動作開始タイムスタンプ
     */
    public OperationHistoryDBRecord(final long startTime) {
        mStartTime = startTime;
    }

    /**
     * データベースから装置動作履歴のデータ件数を取得する。
     *
     * @param context コンテキスト
     * @return 装置動作履歴データ件数。
     */
    public static int getRecordCount(final Context context) {
        // Stays 0 when the provider returns no cursor.
        int count = 0;

        // ContentResolver を取得
        ContentResolver resolver = context.getContentResolver();

        // 全データの件数を取得
        String[] columns = new String[] {"count(*) AS count"};
        // The count(*) projection makes the provider return one row whose column 0 is the total,
        // instead of returning every row.
        Cursor cursor = resolver.query(OperatingTime.URI, columns, null, null, null);
        if (cursor != null) {
            // 先頭へ移動
            cursor.moveToFirst();

            // 取得値
            count = cursor.getInt(0);

            // カーソル終了
            cursor.close();
        }

        return count;
    }

    /**
     * データベースから装置動作履歴のデータを取得する。
     *
     * @param context コンテキスト
     * @return 装置動作履歴データのリスト
     */
    public static List<OperationHistoryDBRecord> getRecords(final Context context) {
        // 返却リスト
        List<OperationHistoryDBRecord> records = new ArrayList<OperationHistoryDBRecord>();

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(OperatingTime.URI, null, null, null, null);
        if (cursor == null) {
            return records;
        }

        // A false result from moveToFirst ends the loop at once, so an empty table gives an empty
        // list.
        for (boolean next = cursor.moveToFirst(); next; next = cursor.moveToNext()) {
            long timestamp = cursor.getLong(cursor.getColumnIndex("START_TIME"));
            OperationHistoryDBRecord operationHistoryDBRecord = new OperationHistoryDBRecord(timestamp);
            records.add(operationHistoryDBRecord);
        }
        cursor.close();

        return records;
    }

    /**
     * 装置動作履歴のデータをデータベースに保存する。
     *
     * @param context コンテキスト
     */
    @Override
    public void restoreToDB(final Context context) {
        // Only START_TIME is put; every other column is left to the provider.
        ContentValues values = new ContentValues();
        values.put("START_TIME", mStartTime);

        ContentResolver resolver = context.getContentResolver();
        resolver.insert(OperatingTime.URI, values);
    }

}
