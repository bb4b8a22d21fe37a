/*
 * Backs up and restores the rows at PedometerHistory.URI, each a TIMESTAMP with a step count,
 * walking time and walking distance. The static methods give the oldest timestamp capped at the
 * current time, a count(*) of the rows, and the rows in an optional inclusive time range, oldest
 * first. restoreToDB inserts an instance's four values as a new row.
 */
package jp.co.welrirel.android.emopar.backup;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.contact.PedometerHistory;

/**
 * 歩数計履歴のデータベースレコードを表すデータクラス。
 */
public class PedometerHistoryDBRecord implements Restorable {

    /**
     * Serialization stamp; keep it fixed so stored records still deserialize.
     */
    private static final long serialVersionUID = 882663109016839278L;

    final long mTimestamp;

    final int mStep;

    /**
     * Walking time in seconds, held in the STEPTIME column.
     */
    final int mStepTime;

    /**
     * Walking distance kept as a float, read with getFloat and written back as a float value.
     */
    final float mStepDistance;

    /**
     * {@link PedometerHistoryDBRecord} のインスタンスを生成する。
     *
     * @param timestamp タイムスタンプ
     * @param step 歩数
     * @param stepTime 歩行時間秒
     * @param stepDistance 歩行距離
     */
    public PedometerHistoryDBRecord(final long timestamp, final int step, final int stepTime, final float stepDistance) {
        super();
        mTimestamp = timestamp;
        mStep = step;
        mStepTime = stepTime;
        mStepDistance = stepDistance;
    }

    /**
     * データベースからタイムスタンプ最小の歩数計履歴データを取得する。
     *
     * @param context コンテキスト
     * @return タイムスタンプ最小のデータのタイムスタンプ。データが存在しない場合は現在時刻。
     */
    public static long getOldestTimestamp(final Context context) {
        // The result can only go down from the current time; see the comparison below.
        long oldest = System.currentTimeMillis();

        // 取得対象のデータベースカラムを設定
        String[] columns = new String[] {"TIMESTAMP"};

        // DB にアクセスしデータを取得する。
        ContentResolver resolver = context.getContentResolver();
        // The lowercase limit in the sort-order argument still cuts the result to the single
        // earliest row.
        Cursor cursor = resolver.query(PedometerHistory.URI, columns, null, null,
                "TIMESTAMP ASC limit 1");
        if (cursor == null) {
            return oldest;
        }

        // moveToFirst is false on an empty cursor, which keeps the current time.
        if (cursor.moveToFirst()) {
            // 最小のタイムスタンプを取得
            long timestamp = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
            // Only an earlier value replaces the fallback. Example: with now at 5000, a stored
            // 3000 gives 3000, while a stored 9000, later than now, gives 5000.
            if (timestamp < oldest) {
                oldest = timestamp;
            }
        }
        cursor.close();

        return oldest;
    }

    /**
     * データベースから歩数計履歴のデータ件数を取得する。
     *
     * @param context コンテキスト
     * @return 歩数計履歴のデータ件数。
     */
    public static int getRecordCount(final Context context) {
        // DB にアクセスしデータを取得する。
        ContentResolver resolver = context.getContentResolver();

        // count(*) returns one row whose column 0 is the number of rows.
        String[] columns = new String[] {"count(*) AS count"};
        Cursor cursor = resolver.query(PedometerHistory.URI, columns, null, null, null);
        // No cursor counts as 0 records.
        if (cursor == null) {
            return 0;
        }

        // 取得値
        cursor.moveToFirst();
        int count = cursor.getInt(0);

        cursor.close();

        return count;
    }

    /**
     * データベースから歩数計履歴のデータを取得する。
     *
     * @param context コンテキスト
     * @param startTime データ取得開始タイムスタンプ (start ミリ秒以上)。なしの場合 0 を指定。
     * @param endTime データ取得終了タイムスタンプ (end ミリ秒以下)。なしの場合 0 を指定。
     * @return 歩数計履歴のデータのリスト。
     */
    public static List<PedometerHistoryDBRecord> getRecords(final Context context,
            final long startTime, final long endTime) {
        // 戻り値のリスト
        List<PedometerHistoryDBRecord> records = new ArrayList<PedometerHistoryDBRecord>();

        // 取得対象のデータベースカラムを設定
        String[] columns = new String[] {
            "TIMESTAMP", // 日時
            "STEP", // 歩数
            "STEPTIME", // 歩行時間秒
            "STEPDISTANCE", // 歩行距離
        };

        String selection = null;
        String[] selectionArgs = null;

        // 開始時刻、終了時刻の指定がある場合はそれを条件に設定
        if ((startTime > 0) && (endTime > 0)) {
            // Bounds apply only when above 0 and are inclusive. Example: start 100 and end 0 give
            // TIMESTAMP >= 100; start 0 and end 0 leave selection null and return all rows.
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
        // Only the four columns read in the loop are requested.
        Cursor cursor = resolver.query(PedometerHistory.URI, columns, selection, selectionArgs,
                "TIMESTAMP ASC");
        if (cursor == null) {
            return records;
        }

        // The loop ends at once when moveToFirst is false, so no matches give an empty list.
        for (boolean hasNext = cursor.moveToFirst(); hasNext; hasNext = cursor.moveToNext()) {
            // 日時
            long timestamp = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
            // 歩数
            int step = cursor.getInt(cursor.getColumnIndex("STEP"));
            // 歩行時間秒数
            int stepTimeSec = cursor.getInt(cursor.getColumnIndex("STEPTIME"));
            // 歩行距離
            float stepDistance = cursor.getFloat(cursor.getColumnIndex("STEPDISTANCE"));
            // リストに追加する（一件ごと）
            PedometerHistoryDBRecord pedometerHistoryDBRecord =
                    new PedometerHistoryDBRecord(timestamp, step, stepTimeSec, stepDistance);
            records.add(pedometerHistoryDBRecord);
        }
        cursor.close();

        return records;
    }

    /**
     * 歩数計履歴のデータをデータベースに保存する。
     *
     * @param context コンテキスト
     */
    @Override
    public void restoreToDB(final Context context) {
        // Each restore inserts one new row; an existing row with the same TIMESTAMP is not looked
        // up first.
        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        // The column names here must match those read in getRecords so that a restored row reads
        // back unchanged.
        values.put("TIMESTAMP", mTimestamp); // 日時
        values.put("STEP", mStep); // 歩数
        values.put("STEPTIME", mStepTime); // 歩行時間秒
        values.put("STEPDISTANCE", mStepDistance); // 歩行距離

        resolver.insert(PedometerHistory.URI, values);
    }

}
