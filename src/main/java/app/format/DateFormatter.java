package app.format;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the character reads them: "M月d日" and the weekday, e.g. "3月5日" and "火曜日".
 */
public abstract class DateFormatter {

    public static String format(long millis) {
        return new SimpleDateFormat("M月d日", Locale.JAPANESE).format(new Date(millis));
    }

    /**
     * A null time gives null.
     */
    public static String toDateString(Long millis) {
        return millis == null ? null : format(millis);
    }

    /**
     * The date, or null when the time falls on today, so that the caller says the time alone.
     */
    public static String formatDate(long millis) {
        return DateUtils.isToday(millis) ? null : format(millis);
    }

    public static String dayOfWeek(long millis) {
        return new SimpleDateFormat("E曜日", Locale.JAPANESE).format(new Date(millis));
    }

    /**
     * The unit word that follows a number (B, KB, MB ...), as it is written.
     */
    public static String getString(Context context, String unit) {
        return unit;
    }
}
