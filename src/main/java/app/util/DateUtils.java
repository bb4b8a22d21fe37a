/*
 * Converts between date strings with a numeric zone offset and epoch milliseconds, and clears the
 * time fields of a Calendar. Each method builds its own SimpleDateFormat with the same pattern, so
 * no formatter instance is shared between calls or threads.
 */
package app.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class DateUtils {

    /**
     * 文字列をISO8601拡張フォーマットで解釈して、UNIXエポックミリ秒を取得する。
     * 
     * @param stringDate
     *            ISO8601形式の日付文字列
     * @return UNIXエポックミリ秒。解釈できない場合は0
     */
    public static long parseTime(final String stringDate) {
        DateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        // 0 doubles as the failure value, so an unparseable string cannot be told apart from a
        // string that parses to the epoch itself.
        long rtn = 0;
        try {
            // DateFormat.parse(String) does not have to consume the whole string, so trailing text
            // after a valid date is ignored rather than rejected.
            rtn = dateFormat.parse(stringDate).getTime();
        } catch (ParseException e) {
        }
        return rtn;
    }

    /**
     * 文字列をISO8601拡張フォーマットで解釈して、UNIXエポックミリ秒の文字列に変換する。
     * 
     * @param stringDate
     *            ISO8601形式の日付文字列
     * @return UNIXエポックミリ秒の文字列。解釈できない場合は引数をそのまま返す
     */
    public static String normalizeTime(final String stringDate) {
        DateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        try {
            // On success the result is the millisecond count as decimal digits, such as
            // "1500000000000".
            long rtn = dateFormat.parse(stringDate).getTime();
            return String.valueOf(rtn);
        } catch (ParseException e) {
        }
        // On failure the input comes back unchanged, so callers may get either digits or the
        // original text, for example "abc" returns "abc".
        return stringDate;
    }

    /**
     * 現在時刻をISO8601拡張フォーマットに整形した文字列を作成する。
     * 
     * @return 現在時刻を文字列にした日時
     */
    public static String nowString() {
        SimpleDateFormat simpleDate = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        // The output uses the device's default time zone and locale.
        return simpleDate.format(new Date());
    }

    /**
     * UNIXエポックミリ秒をISO8601拡張フォーマットの日時文字列に変換する。
     *
     * @param epochTime
     *            UNIXエポックミリ秒
     * @return ISO8601形式の日時文字列を返す。引数に不正な値が入った場合は null
     */
    public static String formatTime(final long epochTime) {
        String mTime = null;
        try {
            SimpleDateFormat timeFormat = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            // format(Object) treats the boxed long as epoch milliseconds and formats it in the
            // default time zone.
            mTime = timeFormat.format(epochTime);
        } catch (IllegalArgumentException e) {
            // パラメータが不正な場合は、null を返して終了
            return mTime;
        }
        return mTime;
    }

    /**
     * 時間・分・秒・ミリ秒の要素を消して、年・月・日の要素だけを保持する。
     *
     * @param cal
     *            Calendar
     * @return Calendar
     */
    public static Calendar clearTimeOfDay(final Calendar cal) {
        // This mutates the Calendar passed in and returns the same object. In that Calendar's own
        // zone, 14:35:12.250 becomes 00:00:00.000 on the same date. Setting HOUR_OF_DAY rather
        // than HOUR also clears afternoon times.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }
}
