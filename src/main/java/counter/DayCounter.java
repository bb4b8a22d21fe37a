package counter;

import java.util.Calendar;

/**
 * Counts the checks made on the current day and lets at most the given number of them pass; the
 * count starts again on the next day.
 */
public class DayCounter {
    private final int limit;
    private int day = -1;
    private int count;

    public DayCounter(int limit) {
        this.limit = limit;
    }

    /** True while fewer than limit checks have passed today. */
    public synchronized boolean check() {
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
        if (today != day) {
            day = today;
            count = 0;
        }
        if (count >= limit) {
            return false;
        }
        count++;
        return true;
    }
}
