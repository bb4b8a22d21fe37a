/*
 * Reads and writes the rows at MostFarVisit.URI_DAILY through the ContentResolver. The static
 * methods report the oldest TIMESTAMP, the row count, and the rows inside an optional time range.
 * Each row is turned into MostFarVisitData by DistanceHistoryDb.readMostFarVisit and wrapped in an
 * instance. restoreToDB later inserts an instance's data as a new row without looking for an
 * existing one, so each call issues a fresh insert.
 */
package jp.co.welrirel.android.emopar.backup;

import app.db.DistanceHistoryDb;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.contact.MostFarVisit;
import jp.co.welrirel.android.environment.db.data.MostFarVisitData;

/**
 * 最も遠くに行った日のデータベースレコードを表すデータクラス。
 */
public class MostFarVisitDailyDBRecord implements Restorable {

    /**
     * Serialization stamp for this class; changing it stops instances serialized under the old
     * value from being read back.
     */
    private static final long serialVersionUID = 2494008769194931345L;

    /** 最も遠くに行った日のデータ */
    MostFarVisitData mData;

    /**
     * {@link MostFarVisitDailyDBRecord} のインスタンスを生成する。
     *
     * @param data 最も遠くに行った日のデータ
     */
    public MostFarVisitDailyDBRecord(final MostFarVisitData data) {
        // Kept as given. restoreToDB reads only its getters, so a null here goes unnoticed until
        // restore time.
        mData = data;
    }

    /**
     * データベースからタイムスタンプ最小の最も遠くに行った日のデータを取得する。
     *
     * @param context コンテキスト
     * @return タイムスタンプ最小のデータのタイムスタンプ。データが存在しない場合は現在時刻。
     */
    public static long getOldestTimestamp(final Context context) {
        // The current time is the fallback, so a null cursor or an empty table reports now as the
        // oldest point.
        long oldest = System.currentTimeMillis();

        // 取得対象のデータベースカラムを設定
        String[] columns = new String[] {"TIMESTAMP"};

        // DB にアクセスしデータを取得する。
        ContentResolver resolver = context.getContentResolver();
        // LIMIT 1 rides inside the sort-order argument, so after ascending ordering at most the
        // row with the smallest TIMESTAMP comes back.
        Cursor cursor = resolver.query(MostFarVisit.URI_DAILY, columns, null, null, "TIMESTAMP ASC LIMIT 1");
        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 0) {
                // 最小のタイムスタンプを取得
                cursor.moveToFirst();
                oldest = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
            }
            cursor.close();
        }

        return oldest;
    }

    /**
     * データベースから最も遠くに行った日のデータ件数を取得する。
     *
     * @param context コンテキスト
     * @return 最も遠くに行った日のデータ件数。
     */
    public static int getRecordCount(final Context context) {
        // 取得対象のデータベースカラムを設定
        String[] columns = new String[] {"_ID"};

        // DB にアクセスしデータを取得する。
        ContentResolver resolver = context.getContentResolver();
        // Fetches only _ID for every row and uses the cursor's row count; a null cursor counts as
        // 0.
        Cursor cursor = resolver.query(MostFarVisit.URI_DAILY, columns, null, null, null);
        if (cursor == null) {
            return 0;
        }
        int count = cursor.getCount();
        cursor.close();

        return count;
    }

    /**
     * データベースから最も遠くに行った日のデータを取得する。
     *
     * @param context コンテキスト
     * @param startTime データ取得開始タイムスタンプ (start ミリ秒以上)。なしの場合 0 を指定。
     * @param endTime データ取得終了タイムスタンプ (end ミリ秒以下)。なしの場合 0 を指定。
     * @return 最も遠くに行った日のデータのリスト。
     */
    public static List<MostFarVisitDailyDBRecord> getRecords(final Context context, final long startTime,
            final long endTime) {
        // 戻り値のリスト
        List<MostFarVisitDailyDBRecord> records = new ArrayList<MostFarVisitDailyDBRecord>();

        // Query のための変数
        String selection = null;
        String[] selectionArgs = null;

        // 開始時刻、終了時刻の指定がある場合はそれを条件に設定
        if ((startTime > 0) && (endTime > 0)) {
            // A bound is used only when it is positive, so 0 or a negative value leaves that side
            // open, and BETWEEN includes both ends. Example: start 1000 and end 2000 give
            // TIMESTAMP BETWEEN 1000 AND 2000; start 1000 and end 0 give TIMESTAMP >= 1000; both 0
            // keep selection null and match every row.
            selection = "TIMESTAMP BETWEEN ? AND ?";
            selectionArgs = new String[] {Long.toString(startTime), Long.toString(endTime)};
        } else if (startTime > 0) {
            selection = "TIMESTAMP >= ?";
            selectionArgs = new String[] {Long.toString(startTime)};
        } else if (endTime > 0) {
            selection = "TIMESTAMP <= ?";
            selectionArgs = new String[] {Long.toString(endTime)};
        }

        // DB にアクセスしデータを取得する。
        ContentResolver resolver = context.getContentResolver();
        // A null projection returns all columns for readMostFarVisit, and ascending TIMESTAMP
        // keeps the list oldest first.
        Cursor cursor = resolver.query(MostFarVisit.URI_DAILY, null, selection, selectionArgs,
                "TIMESTAMP ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // カーソルの現在行からデータを読み出す
                MostFarVisitData data = DistanceHistoryDb.readMostFarVisit(cursor);
                MostFarVisitDailyDBRecord record = new MostFarVisitDailyDBRecord(data);
                records.add(record);
            }
            cursor.close();
        }

        // Empty rather than null when the cursor is null or nothing matches.
        return records;
    }

    /**
     * 最も遠くに行った日のデータをデータベースに保存する。
     *
     * @param context コンテキスト
     */
    @Override
    public void restoreToDB(final Context context) {
        ContentValues values = new ContentValues();
        values.put("TYPE", mData.getType());
        values.put("VALUE", mData.getValue());
        values.put("TIMESTAMP", mData.getTimestamp());
        values.put("LATITUDE", mData.getLatitude());
        values.put("LONGITUDE", mData.getLongitude());

        ContentResolver resolver = context.getContentResolver();
        resolver.insert(MostFarVisit.URI_DAILY, values);
    }

}
