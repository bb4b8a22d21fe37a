/*
 * Reads and writes usage-period settings through the OperatingTime content provider: a start time,
 * from which a 1-based count of days in use is derived, and two character total-day values under
 * the auto-growth URI. Each getter returns -1 when the provider gives no cursor or no row, and
 * each setter notifies observers of the URI it changed.
 */
package app.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.environment.db.contact.OperatingTime;

/**
 * 稼働日数に関する設定値を管理します。
 */
public abstract class OperatingTimeStore {

    /**
     * Reads BEGINNER_CHARA_TOTAL_DAY from the first row; getNormalCharaTotalDay does the same for
     * NORMAL_CHARA_TOTAL_DAY.
     */
    public static int getBeginnerCharaTotalDay(Context context) {
        int value = -1;

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(OperatingTime.URI_AUTO_GROWTH, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                value = cursor.getInt(cursor.getColumnIndex("BEGINNER_CHARA_TOTAL_DAY"));
            }
            cursor.close();
        }
        return value;
    }

    public static int getNormalCharaTotalDay(Context context) {
        int value = -1;

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(OperatingTime.URI_AUTO_GROWTH, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                value = cursor.getInt( cursor.getColumnIndex( "NORMAL_CHARA_TOTAL_DAY" ) );
            }
            cursor.close();
        }
        return value;
    }

    /**
     * 第一日目からの使用日数を取得する。
     *
     * @return 値が取得できない場合は-1を返却する。
     */
    public static int getTodayDayCount(Context context) {
        return getDayCountAt(context, System.currentTimeMillis());
    }

    /**
     * The start date counts as day 1. Adding each instant's own zone offset, daylight saving
     * included, compares local wall-clock times, and DAYS.convert truncates toward zero: a start
     * at 22:00 two days ago and now at 08:00 today differ by 2 days 8 hours, giving 3. A now under
     * a day before the start date still gives 1; a full day or more before gives -1.
     */
    public static int getDayCountAt(Context context, long now) {
        long startTime = getStartTime(context);
        if (startTime < 0) {
            return -1;
        }

        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(startTime);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);

        long startTimeDay = day.getTimeInMillis();

        // 現在の日付までの使用日数を求める
        long day1 = TimeUnit.DAYS.convert((now + day.getTimeZone().getOffset(now))
                - (startTimeDay + day.getTimeZone().getOffset(startTimeDay)), TimeUnit.MILLISECONDS);
        int result = (int) (1 + day1);
        if (result < 1) {
            return -1;
        }

        return result;
    }

    /**
     * 開始日時を取得します。
     *
     * @return 未設定の場合は-1を返却します。
     */
    public static long getStartTime(Context context) {
        // -1 when unset, which getDayCountAt passes on as -1.
        long startTime = -1;

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(OperatingTime.URI, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                startTime = cursor.getLong(cursor.getColumnIndex("START_TIME"));
            }
            cursor.close();
        }

        return startTime;
    }

    /**
     * Returns false when the device clock's current year is before 2019; only the current date is
     * checked, not startTime. Otherwise the value goes through insert, not update, and true is
     * returned whatever the insert result.
     */
    public static boolean setStartTime(Context context, long startTime) {

        Calendar day = Calendar.getInstance();

        int i = day.get(Calendar.YEAR);

        if(2019 > i){
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("START_TIME", startTime);

        ContentResolver cr = context.getContentResolver();
        cr.insert(OperatingTime.URI, values);
        cr.notifyChange(OperatingTime.URI, null);

        return true;
    }

    public static boolean setBeginnerCharaTotalDay(Context context, int day) {
        ContentValues values = new ContentValues();
        values.put("BEGINNER_CHARA_TOTAL_DAY", day);

        ContentResolver cr = context.getContentResolver();
        // No selection is given, so every row under the auto-growth URI is targeted; true is
        // returned regardless of how many rows changed, as in setNormalCharaTotalDay.
        cr.update(OperatingTime.URI_AUTO_GROWTH, values, null, null);
        cr.notifyChange(OperatingTime.URI_AUTO_GROWTH, null);

        return true;
    }

    public static boolean setNormalCharaTotalDay(Context context, int day) {
        ContentValues values = new ContentValues();
        values.put( "NORMAL_CHARA_TOTAL_DAY", day );

        ContentResolver cr = context.getContentResolver();
        cr.update(OperatingTime.URI_AUTO_GROWTH, values, null, null);
        cr.notifyChange(OperatingTime.URI_AUTO_GROWTH, null);

        return true;
    }
}
