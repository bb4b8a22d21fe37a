package app.device;

import android.content.Context;
import android.icu.text.MeasureFormat;
import android.icu.util.Measure;
import android.icu.util.MeasureUnit;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Times and durations as the user reads (and the character says) them, in the device's locale and
 * 12/24-hour setting.
 */
public abstract class TimeFormatUtility {

    /** The time of day, such as "7:30". */
    public static String formatTimeMillis(Context context, long millis) {
        return DateFormat.getTimeFormat(context).format(new Date(millis));
    }

    /** The date and time, such as "12/15 7:30"; the year only when it is not this year. */
    public static String formatDateTimeMillis(Context context, long millis) {
        return DateUtils.formatDateTime(context, millis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE);
    }

    /** A length of time in words, such as "1 hour, 5 minutes"; seconds only under a minute. */
    public static String formatDuration(Context context, int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        List<Measure> parts = new ArrayList<>();
        if (hours > 0) {
            parts.add(new Measure(hours, MeasureUnit.HOUR));
        }
        if (minutes > 0) {
            parts.add(new Measure(minutes, MeasureUnit.MINUTE));
        }
        if (parts.isEmpty()) {
            parts.add(new Measure(Math.max(seconds, 0), MeasureUnit.SECOND));
        }
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.WIDE)
                .formatMeasures(parts.toArray(new Measure[0]));
    }
}
