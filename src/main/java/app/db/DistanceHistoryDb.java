/*
 * Reads and writes farthest-visit and travel-distance records through a ContentResolver, using the
 * URIs held by MostFarVisit. Daily rows are kept at one per type per local calendar day, and
 * total-distance rows at one per day. Period rows (entire, past three months) keep one row per
 * type, plus value and time differences measured against a matching speak row. savePeriodVisit
 * takes that baseline from loadPeriodVisit, which may drop a past-three-months speak row older
 * than 90 days. getMostFarVisit rebuilds a stale or missing past-three-months row from daily rows
 * through refreshPeriodFromDaily, and ordering and difference signs are reversed for Dir-s and
 * Dir-w.
 */
package app.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import jp.co.welrirel.android.environment.db.contact.MostFarVisit;
import jp.co.welrirel.android.environment.db.data.MostFarVisitData;
import jp.co.welrirel.android.environment.db.data.MoveDistanceHistoryData;

/**
 * 最遠訪問地点/移動距離へのアクセスをするLogicクラス.
 */
public abstract class DistanceHistoryDb {

    /**
     * Maps each non-daily period (ENTIRE, PAST_3MONTH) to its period table URI; DAILY has no
     * entry, so callers that may get DAILY branch on it before looking a URI up here.
     */
    public static HashMap periodUris = new HashMap();
    /**
     * Same keys mapped to the speak tables, which hold the baseline that savePeriodVisit measures
     * differences against; a lookup with DAILY yields null.
     */
    public static HashMap speakPeriodUris = new HashMap();

    static {
        periodUris.put(MostFarVisit.Period.ENTIRE, MostFarVisit.URI_ENTIRE_PERIOD);
        periodUris.put(MostFarVisit.Period.PAST_3MONTH, MostFarVisit.URI_PAST3MONTH);
        speakPeriodUris.put(MostFarVisit.Period.ENTIRE, MostFarVisit.URI_SPEAK_ENTIRE_PERIOD);
        speakPeriodUris.put(MostFarVisit.Period.PAST_3MONTH, MostFarVisit.URI_SPEAK_PAST3MONTH);
    }

    /**
     * カーソルの現在行からMostFarVisitDataを生成する
     */
    public static MostFarVisitData readMostFarVisit(Cursor cursor) {
        // Expects the cursor to be on a row that has all five columns already; the cursor is
        // neither moved nor closed, so the caller owns both.
        final String type = cursor.getString(cursor.getColumnIndex("TYPE"));
        final double value = cursor
                .getDouble(cursor.getColumnIndex("VALUE"));
        final long timestamp = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
        final double latitude = cursor.getDouble(cursor.getColumnIndex("LATITUDE"));
        final double longitude = cursor.getDouble(cursor
                .getColumnIndex("LONGITUDE"));

        return new MostFarVisitData(type, value, timestamp, latitude, longitude);
    }
    
    /**
     * カーソルの現在行から差分情報付きのMostFarVisitDataを生成する
     */
    public static MostFarVisitData readMostFarVisitWithDiff(Cursor cursor) {
        final String type = cursor.getString(cursor.getColumnIndex("TYPE"));
        final double value = cursor
                .getDouble(cursor.getColumnIndex("VALUE"));
        final long timestamp = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
        // Adds the two difference columns that only period rows carry, so use this only on cursors
        // over a period table.
        final double diff = cursor.getDouble(cursor.getColumnIndex("VALUE_DIFF"));
        final long tdiff = cursor.getLong(cursor.getColumnIndex("TIMESTAMP_DIFF"));
        final double latitude = cursor.getDouble(cursor.getColumnIndex("LATITUDE"));
        final double longitude = cursor.getDouble(cursor
                .getColumnIndex("LONGITUDE"));

        return new MostFarVisitData(type, value, timestamp, diff, tdiff, latitude, longitude);
    }

    /**
     * Dir-で始まる方向記録をすべてのテーブルから削除する。
     */
    public static void deleteDirectionRecords(Context context) {
        // LIKE with Dir-% removes every type beginning with Dir-, such as Dir-s or Dir-w, from the
        // daily table, both period tables and both speak tables; total-distance rows are left
        // alone.
        final String selection = "TYPE" + " like ?";
        final String[] selectionArgs = new String[] {
                "Dir-" + "%"
        };
        ContentResolver cr = context.getContentResolver();
        cr.delete(MostFarVisit.URI_DAILY, selection, selectionArgs);
        cr.delete(MostFarVisit.URI_ENTIRE_PERIOD, selection, selectionArgs);
        cr.delete(MostFarVisit.URI_SPEAK_ENTIRE_PERIOD, selection, selectionArgs);
        cr.delete(MostFarVisit.URI_PAST3MONTH, selection, selectionArgs);
        cr.delete(MostFarVisit.URI_SPEAK_PAST3MONTH, selection, selectionArgs);
    }

    /**
     * 移動距離情報すべてを削除する。
     */
    public static void deleteDistanceRecords(Context context) {
        // Exact match on Distance across the same five tables as deleteDirectionRecords; rows
        // under the total-distance URI are not touched here.
        final String selection = "TYPE" + "=?";
        final String[] selectionArgs = new String[] {
                "Distance"
        };
        ContentResolver cr = context.getContentResolver();
        cr.delete(MostFarVisit.URI_DAILY, selection, selectionArgs);
        cr.delete(MostFarVisit.URI_ENTIRE_PERIOD, selection, selectionArgs);
        cr.delete(MostFarVisit.URI_SPEAK_ENTIRE_PERIOD, selection, selectionArgs);
        cr.delete(MostFarVisit.URI_PAST3MONTH, selection, selectionArgs);
        cr.delete(MostFarVisit.URI_SPEAK_PAST3MONTH, selection, selectionArgs);
    }

    /**
     * Clears the row of one type on the local calendar day of timestamp, which keeps
     * saveDailyVisit at one row per type per day.
     */
    private static void deleteDailyRecords(Context context, String type, long timestamp) {

        final String selection = "TIMESTAMP" + ">=? and "
                + "TIMESTAMP" + "<? and "
                + "TYPE" + "=?";

        // Truncating to local midnight and adding one day gives a half-open window: a timestamp at
        // 15:30 on some day selects from 00:00 that day up to, but not including, 00:00 the next
        // day, and adding DAY_OF_MONTH rolls over month and year ends.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        long timestampFrom = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_MONTH, 1);
        long timestampTo = cal.getTimeInMillis();

        final String[] selectionArgs = new String[] {
                Long.toString(timestampFrom), Long.toString(timestampTo), type
        };
        context.getContentResolver().delete(MostFarVisit.URI_DAILY, selection, selectionArgs);
    }

    /**
     * Unlike deleteDailyRecords there is no TYPE filter, so every total-distance row on that day
     * is removed, keeping saveTotalDistance at one row per day.
     */
    private static void deleteTotalDistanceForDay(Context context, long timestamp) {

        final String selection = "TIMESTAMP" + ">=? and "
                + "TIMESTAMP" + "<?";

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        long timestampFrom = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_MONTH, 1);
        long timestampTo = cal.getTimeInMillis();

        final String[] selectionArgs = new String[] {
                Long.toString(timestampFrom), Long.toString(timestampTo)
        };
        context.getContentResolver().delete(MostFarVisit.URI_TOTAL_DISTANCE, selection, selectionArgs);
    }
    
    private static void deletePeriodRecord(Context context, MostFarVisit.Period type, String dataType) {
        final String selection = "TYPE" + "=?";
        final String[] selectionArgs = new String[] {
            dataType
        };
        // Targets the speak table, not the period table; a period with no entry in speakPeriodUris
        // gives a null URI.
        final Uri uri = (Uri) speakPeriodUris.get(type);
        context.getContentResolver().delete(uri, selection, selectionArgs);
    }

    /**
     * Returns the first row of the type within the local day of timestamp, or null when there is
     * none or the query gives no cursor; saveDailyVisit keeps this to at most one row.
     */
    public static MostFarVisitData getDailyVisit(Context context, String type, long timestamp) {
        final String selection = "TIMESTAMP" + ">=? and "
                + "TIMESTAMP" + "<? and "
                + "TYPE" + "=?";

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        long timestampFrom = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_MONTH, 1);
        long timestampTo = cal.getTimeInMillis();

        final String[] selectionArgs = new String[] {
                Long.toString(timestampFrom), Long.toString(timestampTo), type
        };
        Cursor cursor = context.getContentResolver().query(MostFarVisit.URI_DAILY, null, selection,
                selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        MostFarVisitData ret = null;
        if (cursor.moveToNext()) {
            ret = readMostFarVisit(cursor);
        }
        cursor.close();
        return ret;
    }

    /**
     * 与えられたtimestampの日付がその月の最終日だった場合にその月の移動距離を返す、そうでなければ-1.0を返す。
     * @return その月の移動距離、または月の最終日でなければ-1
     */
    public static double getMonthlyDistance(Context context, long timestamp) {
        // 指定時刻の当日0:00:00を求める
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // 最後の日をチェック
        if (!isLastDayOfMonth(cal.getTimeInMillis())) {
            return -1;
        }
        // 最終日だったので月間の距離を取得する
        cal.set(Calendar.DAY_OF_MONTH, 1);
        final String selection = "TIMESTAMP" + ">=? and "
                + "TIMESTAMP" + "<?";
        // After DAY_OF_MONTH is set to 1, the range runs from the month's first midnight to the
        // next month's first midnight: a timestamp on January 31 gives January 1 00:00 up to
        // February 1 00:00.
        long timestampFrom = cal.getTimeInMillis();
        cal.add(Calendar.MONTH, 1);
        long timestampTo = cal.getTimeInMillis();
        final String[] selectionArgs = new String[] {
                Long.toString(timestampFrom), Long.toString(timestampTo)
        };
        Cursor cursor = context.getContentResolver().query(MostFarVisit.URI_TOTAL_DISTANCE, null, selection,
                selectionArgs, null);
        if (cursor == null) {
            return -1;
        }
        // Every VALUE in the month is summed, so a month with no rows yields 0 rather than -1; -1
        // means either that the day is not the month's last or that there is no cursor.
        double dist = 0;
        if (cursor.moveToFirst()) {
            do {
                dist += cursor.getDouble(cursor.getColumnIndex("VALUE"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return dist;
    }

    /**
     * 指定した期間における移動距離を取得する。
     * @param context コンテキスト
     * @param from 開始時刻（含む）。ここではタイムスタンプの丸めを行わないので、呼び出し元で調整すること
     * @param to 終了時刻（含まない）。fromと同様に呼び出し元で調整すること
     * @return 指定範囲のデータ（TIMESTAMP順）
     */
    public static List getDistanceHistory(Context context, long from, long to) {
        // An empty list, never null, is returned when the query gives no cursor.
        List ret = new ArrayList();
        final String[] projection = {
                "TIMESTAMP", "VALUE"
        };
        final String selection = "TIMESTAMP" + ">=? and "
                + "TIMESTAMP" + "<?";
        // The sort clause is just TIMESTAMP, so rows come back in ascending time order.
        final StringBuilder buf = new StringBuilder();
        buf.append("TIMESTAMP");
        final String[] selectionArgs = new String[] {
                Long.toString(from), Long.toString(to)
        };
        Cursor cursor = context.getContentResolver().query(MostFarVisit.URI_TOTAL_DISTANCE, projection, selection,
                selectionArgs, buf.toString());
        if (cursor == null) {
            return ret;
        }
        while (cursor.moveToNext()) {
            long timestamp = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
            double distance = cursor.getDouble(cursor.getColumnIndex("VALUE"));
            MoveDistanceHistoryData data = new MoveDistanceHistoryData(timestamp, distance);
            ret.add(data);
        }
        cursor.close();
        return ret;
    }

    /**
     * 指定された期間・種類の最遠訪問データを取得する。<br>
     * 過去3ヵ月の場合、データが無いか古すぎるときはdailyから再生成する。
     */
    public static MostFarVisitData getMostFarVisit(Context context, MostFarVisit.Period type,
            String dataType) {
        // DAILY has no entry in periodUris, so it must be handled first; it reads today's daily
        // row, which carries no difference fields.
        if (type == MostFarVisit.Period.DAILY) {
            return getDailyVisit(context, dataType, Calendar.getInstance().getTimeInMillis());
        }

        final String selection = "TYPE" + "=?";
        final String[] selectionArgs = new String[] {
            dataType
        };
        final Uri uri = (Uri) periodUris.get(type);
        MostFarVisitData ret = null;

        Cursor cursor = context.getContentResolver().query(uri, null, selection, selectionArgs,
                null);
        if (cursor == null) {
            return null;
        }
        // Only the first row is read; savePeriodVisit deletes the type's earlier row before
        // inserting, so normally there is just one.
        if (cursor.moveToNext()) {
            ret = readMostFarVisitWithDiff(cursor);
        }
        cursor.close();
        if (type.equals(MostFarVisit.Period.PAST_3MONTH)) {
            // 一日足りない期間指定
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.DAY_OF_MONTH, -89);
            // The cutoff is local midnight 89 days before today; in a non-leap year, run on March
            // 31, it is January 1 00:00, and a stored row timestamped before that is rebuilt.
            long past3months = calendar.getTimeInMillis();
            // refreshPeriodFromDaily reads its result from the daily table, so the caller gets a
            // record built without difference values, even though the period row it stores gets
            // them.
            if (ret == null || ret.getTimestamp() < past3months) {
                // もし最新のデータが期間より前のデータ、あるいはレコードが存在しないという場合は
                // dailyから期間データを生成して返す
                ret = refreshPeriodFromDaily(context, dataType, past3months);
            }
        }
        return ret;
    }

    /**
     * 発話用の期間レコードを一つ取り出す
     */
    private static MostFarVisitData loadPeriodVisit(Context context, MostFarVisit.Period type, String dataType) {
        // Reads the speak baseline for the type; savePeriodVisit computes its differences from
        // this, and a null result there leaves both differences at -1.
        final Uri uri = (Uri) speakPeriodUris.get(type);
        final String selection = "TYPE" + "=?";
        final String[] selectionArgs = new String[] {
            dataType
        };
        Cursor cursor = context.getContentResolver().query(uri, null, selection, selectionArgs,
                null);
        if (cursor == null) {
            return null;
        }
        MostFarVisitData before = null;
        if (cursor.moveToNext()) {
            before = readMostFarVisit(cursor);
        }
        cursor.close();

        if (type.equals(MostFarVisit.Period.PAST_3MONTH)) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.DAY_OF_MONTH, -90);
            // A missing baseline, or one older than midnight 90 days back, also deletes the stored
            // speak row, so later saves keep reporting -1 differences until saveSpeakVisit writes
            // a new one.
            long past3months = calendar.getTimeInMillis();
            // データがない、または90日より前のデータしかない場合は
            // レコードそのものを削除する
            if (before == null || before.getTimestamp() < past3months) {
                deletePeriodRecord(context, type, dataType);
                before = null;
            }
        }
        return before;
    }

    /**
     * 総移動距離の最新データを取得
     */
    public static MostFarVisitData getLatestTotalDistance(Context context) {
        // Newest TIMESTAMP comes first, so moveToFirst lands on the latest row; no projection is
        // given, so readMostFarVisit finds all five columns.
        final String sortOrder = "TIMESTAMP" + " DESC";
        Cursor cursor = context.getContentResolver().query(MostFarVisit.URI_TOTAL_DISTANCE, null, 
                null, null, sortOrder);
        if (cursor == null) {
            return null;
        } else {
            MostFarVisitData ret = null;
            if (cursor.moveToFirst()) {
                ret = readMostFarVisit(cursor);
            }
            cursor.close();
            return ret;
        }
    }


    /**
     * 月の最終日かどうか
     */
    private static boolean isLastDayOfMonth(long timestamp) {
        // Adding one day and testing for day 1 works for any month length: February 28 in a
        // non-leap year becomes March 1 and yields true, while in a leap year it becomes February
        // 29 and yields false.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.get(Calendar.DAY_OF_MONTH) == 1;
    }
    
    /**
     * 西 または 南 判定
     */
    public static boolean isWestOrSouthDirection(String type) {
        // Only the exact strings Dir-s and Dir-w match; this flips the sort in
        // refreshPeriodFromDaily and the difference sign in savePeriodVisit.
        return "Dir-s".equals(type) || "Dir-w".equals(type);
    }

    /**
     * dailyからそのdataTypeで最も遠いデータを取得し、過去3ヵ月の期間データとして保存して返す。
     */
    private static MostFarVisitData refreshPeriodFromDaily(Context context, String dataType, long past3months) {
        MostFarVisitData ret = null;

        final ContentResolver cr = context.getContentResolver();
        // その一番遠い場所を取得
        final String selection = "TYPE" + "=? and " + "TIMESTAMP" + ">=?";
        // The farthest VALUE among the daily rows of the type within the 90-day window is taken:
        // the lowest for Dir-s and Dir-w, the highest otherwise.
        final String sortOrder = "VALUE" + (isWestOrSouthDirection(dataType) ? " asc" : " desc")
                + " limit 1";
        final String[] selectionArgs = new String[] {
            dataType, Long.toString(past3months)
        };

        // The limit 1 appended to the sort clause makes the provider return at most one row, the
        // farthest daily record from the cutoff onwards, or none.
        Cursor cursor = cr.query(MostFarVisit.URI_DAILY, null, selection, selectionArgs,
                sortOrder);
        if (cursor == null) {
            return null;
        }
        if (cursor.moveToNext()) {
            ret = readMostFarVisit(cursor);
        }
        cursor.close();

        // Saving through savePeriodVisit also computes differences against the speak baseline;
        // when no daily row is found nothing is written and the existing period row stays as it
        // was.
        if (ret != null) {
            // 保存
            savePeriodVisit(context, MostFarVisit.Period.PAST_3MONTH, dataType, ret.getValue(),
                    ret.getTimestamp(), ret.getLatitude(), ret.getLongitude());
        }
        return ret;
    }

    /**
     * 一日ごとの最遠訪問データを記録する。
     * 同日・同種のデータは削除してから保存する。
     */
    public static MostFarVisitData saveDailyVisit(Context context, String dataType, double value,
            long timestamp, double latitude, double longitude) {
        // 同日・同種のレコードを削除
        deleteDailyRecords(context, dataType, timestamp);

        // The returned object repeats the inserted values and has no difference fields.
        ContentValues values = new ContentValues();
        values.put("TYPE", dataType);
        values.put("VALUE", value);
        values.put("TIMESTAMP", timestamp);
        values.put("LATITUDE", latitude);
        values.put("LONGITUDE", longitude);
        context.getContentResolver().insert(MostFarVisit.URI_DAILY, values);

        return new MostFarVisitData(dataType, value, timestamp, latitude, longitude);
    }
    
    /**
     * 全移動距離を記録する
     */
    public static void saveTotalDistance(Context context, double value, long timestamp, 
            double latitude, double longitude) {
        // 同日のデータを削除
        deleteTotalDistanceForDay(context, timestamp);

        // TYPE is fixed to Distance, so readMostFarVisit on these rows, as in
        // getLatestTotalDistance, yields that type.
        ContentValues values = new ContentValues();
        values.put("TYPE", "Distance");
        values.put("VALUE", value);
        values.put("TIMESTAMP", timestamp);
        values.put("LATITUDE", latitude);
        values.put("LONGITUDE", longitude);
        context.getContentResolver().insert(MostFarVisit.URI_TOTAL_DISTANCE, values);
    }

    /**
     * 指定された期間の最遠訪問データを、発話用の記録との差分付きで保存する。
     *
     * @param period 期間
     * @param dataType Dir-n等の文字列
     */
    public static MostFarVisitData savePeriodVisit(Context context, MostFarVisit.Period period,
            String dataType, double value, long timestamp, double latitude, double longitude) {
        // DAILY is passed straight to saveDailyVisit, since periodUris has no DAILY entry.
        if (period == MostFarVisit.Period.DAILY) {
            return saveDailyVisit(context, dataType, value, timestamp, latitude, longitude);
        }

        final String selection = "TYPE" + "=?";
        final String[] selectionArgs = new String[] {
            dataType
        };
        // The old period row of the type is deleted before the insert so that one row per type
        // remains; the speak baseline lives in another table and is unaffected.
        final Uri uri = (Uri) periodUris.get(period);

        // 既存のレコードを先に削除
        context.getContentResolver().delete(uri, selection, selectionArgs);

        // 発話用の記録との差分を求める。記録が無い場合は-1
        double diffValue = -1;
        long diffTimestamp = -1;
        // loadPeriodVisit may delete a past-three-months baseline older than 90 days and return
        // null, which leaves both differences at -1.
        MostFarVisitData before = loadPeriodVisit(context, period, dataType);
        if (before != null) {
            // For Dir-s and Dir-w the sign is flipped so that a positive difference still means
            // farther; with Dir-w at -0.5 against a baseline of -0.4 the raw -0.1 becomes 0.1,
            // then about 10000 after the direction scaling.
            diffValue = value - before.getValue();
            if (isWestOrSouthDirection(dataType)) {
                diffValue = -diffValue;
            }
            // 方向の記録は差分を100000倍する
            if (dataType.startsWith("Dir-")) {
                diffValue *= 100000;
            }
            // Elapsed time since the baseline, in the same unit as the stored TIMESTAMP values.
            diffTimestamp = timestamp - before.getTimestamp();
        }

        ContentValues values = new ContentValues();
        values.put("TYPE", dataType);
        values.put("VALUE", value);
        values.put("TIMESTAMP", timestamp);
        values.put("VALUE_DIFF", diffValue);
        values.put("TIMESTAMP_DIFF", diffTimestamp);
        values.put("LATITUDE", latitude);
        values.put("LONGITUDE", longitude);
        context.getContentResolver().insert(uri, values);

        return new MostFarVisitData(dataType, value, timestamp, diffValue, diffTimestamp, latitude,
                longitude);
    }

    /**
     * 発話用の期間レコードを置き換えて保存する。
     */
    public static void saveSpeakVisit(Context context, MostFarVisit.Period period,
            String dataType, double value, long timestamp, double latitude, double longitude) {
        // Replaces rather than appends, so each period keeps one speak row per type, the baseline
        // later read by loadPeriodVisit.
        deletePeriodRecord(context, period, dataType);
        // 保存
        ContentValues values = new ContentValues();
        values.put("TYPE", dataType);
        values.put("VALUE", value);
        values.put("TIMESTAMP", timestamp);
        values.put("LATITUDE", latitude);
        values.put("LONGITUDE", longitude);
        final Uri uri = (Uri) speakPeriodUris.get(period);
        context.getContentResolver().insert(uri, values);
    }
}
