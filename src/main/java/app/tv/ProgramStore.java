/*
 * Reads EPG programs from the provider and writes per-program read times back. toDateNumber turns
 * time bounds in epoch milliseconds into year-month-day-hour-minute digit numbers that are
 * compared with START_DATE, and toMillis turns stored numbers back into milliseconds for each
 * Program, so both directions assume the column uses that same digit layout. getPrograms queries
 * through queryPrograms and builds each Program with fromCursor.
 */
package app.tv;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * テレビ放送のEPGを取扱うためのクラスです。
 */
public abstract class ProgramStore {

    /**
     * Packs a time in the default time zone into the digits YYYYMMDDhhmm; a time of 9:05
     * contributes 9*100+5 = 905 to the last four digits.
     */
    private static long toDateNumber(long time) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        // Calendar months are 0-based, hence the +1 so that the two month digits run from 01 to
        // 12.
        long d = calendar.get(Calendar.YEAR)* 100000000L
                + (calendar.get(Calendar.MONTH) + 1) * 1000000L
                + calendar.get(Calendar.DAY_OF_MONTH) * 10000L
                + calendar.get(Calendar.HOUR_OF_DAY) * 100L
                + calendar.get(Calendar.MINUTE);

        return d;
    }

    /**
     * カーソルの現在行から番組を生成します。
     */
    public static Program fromCursor(Context context, Cursor cursor) {

        // Reads the row the cursor is on, so the caller must position it first; the dates go
        // through toMillis and NEW_PROGRAM through isNewProgram.
        String programId = cursor.getString(cursor.getColumnIndex("PROGRAM_ID"));
        String branchId = cursor.getString(cursor.getColumnIndex("BRANCH_ID"));
        String ktCode = cursor.getString(cursor.getColumnIndex("KT_CODE"));

        String title = cursor.getString(cursor.getColumnIndex("TITLE"));
        String titleKana = cursor.getString(cursor.getColumnIndex("TITLE_KANA"));
        long startDate = cursor.getLong(cursor.getColumnIndex("START_DATE"));
        long endDate = cursor.getLong(cursor.getColumnIndex("END_DATE"));
        int categoryCode = cursor.getInt(cursor.getColumnIndex("CATEGORY_CODE"));
        String tvStationName = cursor.getString(cursor.getColumnIndex("TV_STATION_NAME"));
        int newProgramValue = cursor.getInt(cursor.getColumnIndex("NEW_PROGRAM"));
        float interestPoint = cursor.getFloat(cursor.getColumnIndex("INTEREST_POINT"));
        String interestKeyword = cursor.getString(cursor.getColumnIndex("INTEREST_KEYWORD"));
        int interestKeywordType = cursor.getInt(cursor.getColumnIndex("INTEREST_KEYWORD_TYPE"));
        long readTimestamp = cursor.getLong(cursor.getColumnIndex("READ_TIMESTAMP"));

        return new Program(
                programId,
                branchId,
                ktCode,
                title,
                titleKana,
                toMillis(startDate),
                toMillis(endDate),
                categoryCode,
                tvStationName,
                isNewProgram(newProgramValue),
                interestPoint,
                interestKeyword,
                interestKeywordType,
                readTimestamp
        );
    }

    public static List getAllPrograms(Context context) {
        // -1 for both bounds disables both filters, returning every row in START_DATE order.
        return getPrograms(context, -1, -1);
    }

    /**
     * 指定の期間の番組を取得します。
     *
     * @param timeFrom　開始日時
     * @param timeUntil　終了日時
     */
    public static List getPrograms(Context context, long timeFrom, long timeUntil) {

        List programs = new ArrayList();

        Cursor cursor = queryPrograms(context, timeFrom, timeUntil);
        // A missing cursor gives an empty list rather than null.
        if (cursor == null) {
            return programs;
        }

        // moveToFirst is false on an empty result, which also yields an empty list; the cursor is
        // closed either way.
        if (cursor.moveToFirst()) {
            do {
                programs.add(fromCursor(context, cursor));
            } while(cursor.moveToNext());
        }

        cursor.close();

        return programs;
    }

    /**
     * 指定の期間の番組を取得します。
     *
     * @param timeFrom　開始日時
     * @param timeUntil　終了日時
     */
    public static Cursor queryPrograms(Context context, long timeFrom, long timeUntil) {

        String selectionUntil = null;
        String selection = null;
        // A negative bound is dropped and both bounds are inclusive: with only timeUntil set the
        // selection is "START_DATE<=N", and with both it is "START_DATE>=F and START_DATE<=N".
        if (timeFrom >= 0) {
            selection = "START_DATE>=" + toDateNumber(timeFrom);
        }
        if (timeUntil >= 0) {
            selectionUntil = "START_DATE<=" + toDateNumber(timeUntil);
            if (selection == null) {
                selection = selectionUntil;
            } else {
                selection += " and " + selectionUntil;
            }
        }

        // A null projection returns all columns, sorted ascending by START_DATE.
        Cursor cursor = context.getContentResolver().query(
                EpgContract.contentUri, null,
                selection, null,
                "START_DATE");
        if (cursor == null) {
            return null;
        }

        return cursor;
    }

    /**
     * Inverse of toDateNumber in the default time zone. Seconds and milliseconds become zero.
     */
    private static long toMillis(long d) {

        // Each division strips the digits above and each modulo the digits below: d % 100000000 /
        // 1000000 leaves the two month digits, and a number ending in 0905 gives hour 9 and minute
        // 5.
        int year = (int)(d / 100000000L);
        int month = (int)(d % 100000000L / 1000000L);
        int day = (int)(d % 1000000L / 10000L);
        int hour = (int)(d % 10000L / 100L);
        int minute = (int)(d % 100L);

        Calendar calendar = Calendar.getInstance();
        // month - 1 undoes the +1 from toDateNumber, since Calendar months are 0-based.
        calendar.set(year, month - 1, day, hour, minute, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    private static boolean isNewProgram(int newProgramValue) {
        // Only the stored value 2 counts as new; any other value gives false.
        if (newProgramValue == 2) {
            return true;
        }

        return false;
    }

    /**
     * 指定のIDの番組に読込み時刻を設定します。
     *
     * @param timestamp 読込み時刻
     */
    public static int updateReadTimestamp(Context context, String programId, long timestamp) {

        ContentValues values = new ContentValues();
        values.put("READ_TIMESTAMP", timestamp);

        String selection = "PROGRAM_ID=?";
        String[] selectionArgs = new String[] { programId };

        // Updates every row with this PROGRAM_ID, whatever its branch, and returns the provider's
        // count of updated rows; the id is passed as a selection argument rather than joined into
        // the selection string.
        return context.getContentResolver().update(
                EpgContract.contentUri,
                values,
                selection, selectionArgs);
    }
}
