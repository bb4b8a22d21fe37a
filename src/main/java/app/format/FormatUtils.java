/*
 * Turns raw numbers into display text: a year and day gap between two timestamps, a distance in
 * metres or kilometres, byte counts in binary or decimal units, and a duration split into hour and
 * minute parts. Each method is static and stands alone, and the distance and duration methods read
 * string resources from the given Context.
 */
package app.format;

import app.util.LocationModeUtils;

import android.content.Context;

import java.util.Calendar;
import java.util.Locale;

public abstract class FormatUtils {

    /**
     * Returns {years, leftover days, total days}. The start is cut to local midnight and moved
     * back one day before counting. For example, noon on 10 January to 09:00 on 12 January gives
     * startCal 9 January and totalDiff 3 (3 days 9 hours, truncated), then day 12 - 9 = 3, so the
     * result is {0, 3, 3}.
     */
    public static int[] dateDiff(long start, long end) {
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(start);
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        startCal.add(Calendar.DAY_OF_YEAR, -1);

        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(end);

        int totalDiff = (int) ((endCal.getTimeInMillis() - startCal.getTimeInMillis()) / (1000 * 60 * 60 * 24));

        int year = endCal.get(Calendar.YEAR) - startCal.get(Calendar.YEAR);
        int day;
        int start_day = startCal.get(Calendar.DAY_OF_YEAR);
        int end_day = endCal.get(Calendar.DAY_OF_YEAR);
        if (start_day <= end_day) {
            day = end_day - start_day;
        } else {
            // When end's day of year is earlier, one year is borrowed and the days run on from the
            // previous year. Start day 364 and end day 2 give 365 - 364 + 2 = 3, and the previous
            // year counts as 366 days only when its number is divisible by 4.
            year--;

            int month_day = endCal.get(Calendar.YEAR) - 1;
            if ((month_day % 4) == 0) {
                month_day = 366;
            } else {
                month_day = 365;
            }

            day = month_day - start_day + end_day;
        }

        return new int[]{year, day, totalDiff};
    }

    /**
     * Location mode 2 and distances under 50 m both return the same string resource with no
     * number. From 950 m the value is shown in kilometres with one decimal, clamped up to 1, so
     * 950 becomes "1.0km". From 50 m it is rounded to whole hundreds of metres, and the number
     * follows a resource prefix.
     */
    public static String formatDistance(Context context, float inMeters) {
        String resString, distString;
        if (LocationModeUtils.getLocationMode(context) == 2)
            return context.getString(2131886165);

        if (inMeters >= 950) {
            // result is in km
            float distance = inMeters / 1000f;
            if (distance < 1)
                distance = 1;
            resString = context.getString(2131886127);
            distString = resString + "%.1f";

            distString = String.format(distString, distance) + "km";
        } else if (inMeters >= 50) {
            // result is in whole meters.
            int distance = roundDistance(inMeters);
            resString = context.getString(2131886127);
            distString = resString + "%d";

            distString = String.format(distString, distance) + "m";
        } else {
            // under 50 m
            distString = context.getString(2131886165);
        }
        return distString;
    }

    /**
     * Adds 50, truncates to int, then integer division drops the remainder: 149 gives 100, 150
     * gives 200, 949 gives 900.
     */
    public static int roundDistance(float inMeters) {
        return (int) (inMeters + 50) / 100 * 100;
    }

    /**
     * Uses powers of 1024. Below a gibibyte the value is truncated to a whole number (1536 gives
     * "1KB"); above it, one or two decimals are shown. A negative input is formatted by its
     * magnitude and then prefixed with a minus.
     */
    public static String formatBytesBinary(long bytes) {
        boolean neg = bytes < 0;
        if (neg) bytes *= -1;
        String b;
        if (bytes < 1024) { // 1K
            b = String.format(Locale.getDefault(), "%dB", bytes);
        } else if (bytes < 1048576) { // 1MB
            b = String.format(Locale.getDefault(), "%dKB", bytes / 1024);
        } else if (bytes < 1073741824) { // 1GB
            b = String.format(Locale.getDefault(), "%dMB", bytes / 1048576);
        } else if (bytes < 1099511627776L) { // 1TB
            b = String.format(Locale.getDefault(), "%.1fGB", bytes / 1024d / 1024 / 1024);
        } else {
            b = String.format(Locale.getDefault(), "%.2fTB", bytes / 1024d / 1024 / 1024 / 1024);
        }
        return neg ? "-" + b : b;
    }

    /**
     * Same layout as formatBytesBinary but with powers of 1000, so 1,500,000 gives "1MB" and
     * 1,500,000,000 gives "1.5GB".
     */
    public static String formatBytesDecimal(long bytes) {
        boolean neg = bytes < 0;
        if (neg) bytes *= -1;
        String b;
        if (bytes < 1000) { // 1K
            b = String.format(Locale.getDefault(), "%dB", bytes);
        } else if (bytes < 1000000) { // 1MB
            b = String.format(Locale.getDefault(), "%dKB", bytes / 1000);
        } else if (bytes < 1000000000) { // 1GB
            b = String.format(Locale.getDefault(), "%dMB", bytes / 1000000);
        } else if (bytes < 1000000000000L) { // 1TB
            b = String.format(Locale.getDefault(), "%.1fGB", bytes / 1e9);
        } else {
            b = String.format(Locale.getDefault(), "%.2fTB", bytes / 1e12);
        }
        return neg ? "-" + b : b;
    }

    /**
     * Returns {number, unit} using the binary thresholds, so the caller can style the two parts
     * apart; only the number carries the minus sign.
     */
    public static String[] splitBytes(long bytes) {
        String[] result = new String[2];
        boolean neg = bytes < 0;
        if (neg) bytes *= -1;

        if (bytes < 1024) { // 1K
            result[0] = String.format("%d", bytes);
            result[1] = "B";
        } else if (bytes < 1048576) { // 1MB
            result[0] = String.format("%d", bytes / 1024);
            result[1] = "KB";
        } else if (bytes < 1073741824) { // 1GB
            result[0] = String.format("%d", bytes / 1048576);
            result[1] = "MB";
        } else if (bytes < 1099511627776L) { // 1TB
            result[0] = String.format("%.1f", bytes / 1024d / 1024 / 1024);
            result[1] = "GB";
        } else {
            result[0] = String.format("%.2f", bytes / 1024d / 1024 / 1024 / 1024);
            result[1] = "TB";
        }

        if (neg) {
            result[0] = "-" + result[0];
        }
        return result;
    }

    /**
     * Returns {hours, hour label, minutes, minute label}, where empty strings hide a part.
     * 7,500,000 ms gives {"2", label, "5", label}, and 7,200,000 ms drops the minutes. Under an
     * hour only minutes show, including "0" for under a minute.
     */
    public static String[] formatDuration(long totalDuration, Context context) {
        String[] result = new String[4];
        int hours = (int) (totalDuration / 3600000);
        if (hours > 0) {
            result[0] = Integer.toString(hours);
            result[1] = context.getString(2131886832);
        } else {
            result[0] = "";
            result[1] = "";
        }
        int minutes = (int) (totalDuration / 60000 % 60);
        // whole hours show no minutes part
        if (hours != 0 && minutes == 0) {
            result[2] = "";
            result[3] = "";
        } else {
            result[2] = Integer.toString(minutes);
            result[3] = context.getString(2131886987);
        }

        return result;
    }
}
