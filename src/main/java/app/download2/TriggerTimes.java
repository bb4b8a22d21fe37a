package app.download2;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Random;

import app.util.DebugLog;

/**
 * Times for the next regular download. Cycles of the given length run from today's midnight; each
 * cycle holds a window [from, to) counted from the cycle's start. The next time is a random moment
 * of the first window that starts after now, so devices spread their requests over the window.
 * For example nextHourlyTrigger(2, 5, 24, tag) gives a time between 02:00 and 05:00 of the next
 * day whose 02:00 is still ahead.
 */
public abstract class TriggerTimes {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final Random random = new Random();

    /** Window and cycle in hours. */
    public static long nextHourlyTrigger(int fromHour, int toHour, int cycleHours, String tag) {
        return nextTrigger(new int[]{fromHour}, new int[]{toHour}, cycleHours, HOUR, tag);
    }

    /** Window and cycle in minutes. */
    public static long nextIntervalTrigger(int fromMinute, int toMinute, int cycleMinutes, String tag) {
        return nextTrigger(new int[]{fromMinute}, new int[]{toMinute}, cycleMinutes, MINUTE, tag);
    }

    /** Window in minutes within cycles counted in hours. */
    public static long nextMinuteTrigger(int fromMinute, int toMinute, int cycleHours, String tag) {
        return nextTrigger(new int[]{fromMinute}, new int[]{toMinute}, cycleHours * 60, MINUTE, tag);
    }

    /** Several windows in hours (fromHours[i] to toHours[i]); the one that starts first wins. */
    public static long nextNearestTrigger(int[] fromHours, int[] toHours, int cycleHours, String tag) {
        return nextTrigger(fromHours, toHours, cycleHours, HOUR, tag);
    }

    private static long nextTrigger(int[] from, int[] to, int cycle, long unit, String tag) {
        long now = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long cycleStart = cal.getTimeInMillis();
        long start = -1;
        long end = -1;
        while (start < 0) {
            for (int i = 0; i < from.length; i++) {
                long windowStart = cycleStart + from[i] * unit;
                if (windowStart > now && (start < 0 || windowStart < start)) {
                    start = windowStart;
                    end = cycleStart + to[i] * unit;
                }
            }
            cycleStart += cycle * unit;
        }
        long length = end - start;
        long next = start + (length > 0 ? (long) (random.nextDouble() * length) : 0);
        DebugLog.debugLog(tag, "next trigger " + DateFormat.format("MM/dd kk:mm:ss", next));
        return next;
    }
}
