/*
 * Keeps charge-shortfall values, in milliseconds, across a history table and per-period tables
 * reached through content URIs, some used for display and some for speech. valueUris and speakUris
 * map ENTIRE and PAST_3MONTH to their URIs, and HISTORY is handled by explicit branches.
 * getValueData reads a period's display row and discards values at or above LIMIT_MILLIS. For the
 * three-month period it also prunes rows older than 90 days, and it falls back to
 * loadLatestUnderLimit, which picks the largest under-limit history value and writes it back
 * through saveData. saveData replaces the display row and stores its difference from the matching
 * speech row, or -1 for both differences when no speech row is usable.
 */
package app.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.environment.db.contact.ChargeLessTime;
import jp.co.welrirel.android.environment.db.data.ChargeLessTimeData;

/**
 * 不足充電時間 DBデータアクセス
 */
public abstract class ChargeLessTimeStore {
    /**
     * Maps each period to its display URI; filled once in the static block. HISTORY has no entry,
     * so looking it up gives null.
     */
    public static HashMap valueUris = new HashMap();
    /**
     * Maps each period to its speech URI; read by deleteSpeakValues and getSpeakData.
     */
    public static HashMap speakUris = new HashMap();
    /**
     * 200 hours is 720,000,000 ms. Display values at or above this are discarded, and
     * loadLatestUnderLimit only considers history values below it.
     */
    public static final long LIMIT_MILLIS = TimeUnit.HOURS.toMillis(200);

    static {
        // 表示用
        valueUris.put(
                ChargeLessTime.Period.ENTIRE,
                ChargeLessTime.URI_ENTIRE_PERIOD);
        valueUris.put(
                ChargeLessTime.Period.PAST_3MONTH,
                ChargeLessTime.URI_PAST3MONTH);

        // 音声合成用
        speakUris.put(
                ChargeLessTime.Period.ENTIRE,
                ChargeLessTime.URI_SPEAK_ENTIRE_PERIOD);
        speakUris.put(
                ChargeLessTime.Period.PAST_3MONTH,
                ChargeLessTime.URI_SPEAK_PAST3MONTH);
    }

    /**
     * 不足充電時間データの読み出し
     *
     * @param cursor 不足充電時間を格納するカーソル
     * @return 現在の行から読み出した不足充電時間データ
     */
    public static ChargeLessTimeData readData(Cursor cursor) {
        // Reads only the current row, so the caller must already have moved the cursor onto a row.
        long value = cursor.getLong(cursor.getColumnIndex("VALUE"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
        long lastUnplugTimestamp = cursor.getLong(cursor.getColumnIndex("LAST_UNPLUG_TIMESTAMP"));

        return new ChargeLessTimeData(value, timestamp, lastUnplugTimestamp);
    }

    /**
     * 差分付き不足充電時間データの読み出し
     *
     * @param cursor 不足充電時間を格納するカーソル
     * @return 現在の行から読み出した不足充電時間データ
     */
    public static ChargeLessTimeData readDataWithDiff(Cursor cursor) {
        long value = cursor.getLong(cursor.getColumnIndex("VALUE"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
        long lastUnplugTimestamp = cursor.getLong(cursor.getColumnIndex("LAST_UNPLUG_TIMESTAMP"));
        // The two diff columns are the ones saveData writes into the display tables alongside each
        // value.
        long valueDiff = cursor.getLong(cursor.getColumnIndex("VALUE_DIFF"));
        long timestampDiff = cursor.getLong(cursor.getColumnIndex("TIMESTAMP_DIFF"));

        return new ChargeLessTimeData(value, timestamp, lastUnplugTimestamp, valueDiff, timestampDiff);
    }

    /**
     * この時刻より前の履歴を削除
     *
     * @param context コンテキスト
     * @param dateFrom この日時より前のデータすべてを削除
     */
    private static void deleteHistoryBefore(Context context, long dateFrom) {
        // The comparison is strictly less-than, so a row stamped exactly at dateFrom is kept. Only
        // the history, three-month display and three-month speech tables are pruned; the
        // entire-period tables are not.
        String[] selectionArgs = {Long.toString(dateFrom)};

        // 履歴・3カ月以内・音声合成用(3カ月以内)のデータから削除
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(
                ChargeLessTime.URI_HISTORY,
                "TIMESTAMP<?",
                selectionArgs);
        resolver.delete(
                ChargeLessTime.URI_PAST3MONTH,
                "TIMESTAMP<?",
                selectionArgs);
        resolver.delete(
                ChargeLessTime.URI_SPEAK_PAST3MONTH,
                "TIMESTAMP<?",
                selectionArgs);
    }

    private static void deleteValues(Context context, ChargeLessTime.Period period) {
        // Clears every row in the period's display table.
        Uri uri = (Uri) valueUris.get(period);
        context.getContentResolver().delete(uri, null, null);
    }

    private static void deleteSpeakValues(Context context, ChargeLessTime.Period period) {
        // Clears every row in the period's speech table.
        Uri uri = (Uri) speakUris.get(period);
        context.getContentResolver().delete(uri, null, null);
    }

    /**
     * 条件に当てはまる不足充電時間データの取得
     *
     * @param context コンテキスト
     * @param period 取得期間(HISTORYの場合はnullを返す)
     * @return 条件に当てはまる不足充電時間
     */
    public static ChargeLessTimeData getValueData(Context context, ChargeLessTime.Period period) {
        ChargeLessTimeData newData;

        // HISTORY has no display URI, so it returns null before the map lookup.
        if (period == ChargeLessTime.Period.HISTORY) {
            return null;
        }

        Uri uri = (Uri) valueUris.get(period);

        Cursor cursor = context.getContentResolver().query(
                uri,
                null,
                null,
                null,
                null);

        if (cursor == null) {
            return null;
        }

        // Only the first row is read. saveData deletes before inserting, so the display table
        // normally holds one row.
        if (cursor.moveToNext()) {
            newData = readDataWithDiff(cursor);
        } else {
            newData = null;
        }
        cursor.close();

        // 200時間以上なら、表示用の値を削除
        if (newData != null && newData.getValue() >= LIMIT_MILLIS) {
            // Example: exactly 720,000,000 ms (200 h) is at the limit, so the stored row is
            // cleared and the history fallback below takes over.
            deleteValues(context, period);
            newData = null;
        }

        // Only the three-month period checks the row's age. ENTIRE falls back to history only when
        // no usable display row was read, and that path never prunes.
        if (period.equals(ChargeLessTime.Period.PAST_3MONTH)) {
            // クエリで取得した値が3カ月経っているかチェック
            Calendar limitDate = Calendar.getInstance();
            // The cutoff is midnight today minus 90 calendar days. If the method runs at any time
            // on day D, the cutoff is 00:00 on D-90, so the window is 90 days plus the hours
            // elapsed today.
            limitDate.set(Calendar.HOUR_OF_DAY, 0);
            limitDate.set(Calendar.MINUTE, 0);
            limitDate.set(Calendar.SECOND, 0);
            limitDate.set(Calendar.MILLISECOND, 0);
            // Pruning runs on every three-month read, so reading this period also removes old
            // rows.
            limitDate.add(Calendar.DATE, -90);

            // 履歴テーブルなどからこの日時より前のデータをすべて削除
            deleteHistoryBefore(context, limitDate.getTimeInMillis());

            // クエリで取得したデータがいつのものか確認
            // 指定期間より前のものなら、nullを設定
            if (newData != null && newData.getTimestamp() < limitDate.getTimeInMillis()) {
                // A display row older than the cutoff is treated as missing.
                newData = null;
            }

            // History was pruned just above, so the fallback only sees rows from the last 90 days.
            // The value it finds is also saved, so the next read gets it from the display table.
            if (newData == null) {
                // 過去3カ月から取得できなかった場合は、履歴テーブルから取得。
                newData = loadLatestUnderLimit(context, period);
            }
        } else if (period.equals(ChargeLessTime.Period.ENTIRE) && newData == null) {
            // 全期間からデータが取得できなかった場合は、履歴テーブルから取得。
            newData = loadLatestUnderLimit(context, period);
        }

        return newData;
    }

    /**
     * 音声合成用不足充電時間データの取得
     *
     * @param context コンテキスト
     * @param period 取得期間
     * @return 不足充電時間の情報
     */
    private static ChargeLessTimeData getSpeakData(Context context, ChargeLessTime.Period period) {
        ChargeLessTimeData newSpeakData;
        // This is only reached from saveData after its HISTORY branch has returned, so period is
        // ENTIRE or PAST_3MONTH here.
        Uri uri = (Uri) speakUris.get(period);

        Cursor cursor = context.getContentResolver().query(
                uri,
                null,
                null,
                null,
                null);

        if (cursor == null) {
            return null;
        }

        if (cursor.moveToNext()) {
            newSpeakData = readData(cursor);
        } else {
            newSpeakData = null;
        }
        cursor.close();

        if (period.equals(ChargeLessTime.Period.PAST_3MONTH)) {
            // クエリで取得した値が3カ月経っているかチェック
            Calendar limitDate = Calendar.getInstance();
            limitDate.set(Calendar.HOUR_OF_DAY, 0);
            limitDate.set(Calendar.MINUTE, 0);
            limitDate.set(Calendar.SECOND, 0);
            limitDate.set(Calendar.MILLISECOND, 0);
            limitDate.add(Calendar.DATE, -90);

            // データが無いか指定期間より前のものなら、音声合成用の値を削除してnullを設定
            if (newSpeakData == null || newSpeakData.getTimestamp() < limitDate.getTimeInMillis()) {
                newSpeakData = null;
                deleteSpeakValues(context, period);
            }
        }

        return newSpeakData;
    }

    /**
     * 不足充電時間データを履歴テーブルへ保存
     *
     * @param context コンテキスト
     * @param value 不足充電時間[ミリ秒]
     * @param timestamp TIMESTAMPとして保存する時刻
     * @param lastUnplugTimestamp LAST_UNPLUG_TIMESTAMPとして保存する時刻
     * @return 保存した不足充電時間のデータ
     */
    public static ChargeLessTimeData insertHistory(Context context, long value, long timestamp, long lastUnplugTimestamp) {
        ContentValues values = new ContentValues();
        values.put("VALUE", value);
        values.put("TIMESTAMP", timestamp);
        values.put("LAST_UNPLUG_TIMESTAMP", lastUnplugTimestamp);

        // Appends a row and never replaces one; history rows are only removed by
        // deleteHistoryBefore.
        context.getContentResolver().insert(ChargeLessTime.URI_HISTORY, values);

        return new ChargeLessTimeData(value, timestamp, lastUnplugTimestamp);
    }

    /**
     * 履歴テーブルから200時間未満で、最大の不足充電時間データを取得
     *
     * @param context コンテキスト
     * @param period データを設定する期間
     * @return 取得した不足充電時間データ
     */
    private static ChargeLessTimeData loadLatestUnderLimit(Context context, ChargeLessTime.Period period) {
        ChargeLessTimeData newData = null;

        ContentResolver resolver = context.getContentResolver();

        // The limit is concatenated into the clause as a number, giving "VALUE < 720000000", so no
        // selection arguments are needed.
        String selection =
                "VALUE"
                + " < "
                + LIMIT_MILLIS;

        // 履歴から値が200時間未満のもので一番大きな値を選択
        Cursor cursor = resolver.query(
                ChargeLessTime.URI_HISTORY,
                null,
                selection,
                null,
                "VALUE desc limit 1");

        if (cursor == null) {
            return null;
        }

        // With a descending sort and "limit 1" in the sort string, the single row read is the
        // largest value under the limit, not necessarily the newest.
        if (cursor.moveToNext()) {
            newData = readData(cursor);
        }
        cursor.close();

        if (newData != null) {
            // The stored TIMESTAMP is passed as saveData's fourth argument, which saveData writes
            // back as TIMESTAMP. Diffs are recomputed against the current speech row.
            saveData(context, period, newData.getValue(), newData.getTimestamp(), newData.getLastUnplugTimestamp());
        }

        return newData;
    }

    /**
     * 不足充電時間データを保存
     *
     * @param context コンテキスト
     * @param period 保存先テーブルの指定
     * @param value 不足充電時間[ミリ秒]
     * @param lastUnplugTimestamp TIMESTAMPとして保存する時刻
     * @param timestamp LAST_UNPLUG_TIMESTAMPとして保存する時刻
     * @return 保存した不足充電時間データ
     */
    public static ChargeLessTimeData saveData(Context context, ChargeLessTime.Period period, long value, long lastUnplugTimestamp, long timestamp) {
        ChargeLessTimeData speakData;
        long valueDiff;
        long timestampDiff;

        if (period == ChargeLessTime.Period.HISTORY) {
            // HISTORY appends without diffs. In both branches the fourth argument is stored as
            // TIMESTAMP and the fifth as LAST_UNPLUG_TIMESTAMP.
            return insertHistory(context, value, lastUnplugTimestamp, timestamp);
        }

        // The earlier display row is deleted before inserting, so each call leaves one row from
        // this method in the period's table.
        Uri uri = (Uri) valueUris.get(period);

        // 保存前にあったデータは削除
        context.getContentResolver().delete(uri, null, null);

        // 音声合成用のデータからデータ差分を算出
        speakData = getSpeakData(context, period);
        // Example: a value of 5,000,000 against a speech value of 3,000,000 gives valueDiff
        // 2,000,000. timestampDiff is the new TIMESTAMP minus the speech row's TIMESTAMP.
        if (speakData != null) {
            valueDiff = value - speakData.getValue();
            timestampDiff = lastUnplugTimestamp - speakData.getTimestamp();
        } else {
            // 前のデータが無いので-1で入れとく
            valueDiff = -1;
            // -1 in both diffs marks that no speech row was available; getSpeakData may have just
            // cleared a stale three-month speech table.
            timestampDiff = -1;
        }

        // データ保存
        ContentValues contentValues = new ContentValues();
        contentValues.put("VALUE", value);
        contentValues.put("TIMESTAMP", lastUnplugTimestamp);
        contentValues.put("LAST_UNPLUG_TIMESTAMP", timestamp);
        contentValues.put("VALUE_DIFF", valueDiff);
        contentValues.put("TIMESTAMP_DIFF", timestampDiff);
        context.getContentResolver().insert(uri, contentValues);

        // 保存したデータを返す
        return new ChargeLessTimeData(value, lastUnplugTimestamp, timestamp, valueDiff, timestampDiff);
    }
}
