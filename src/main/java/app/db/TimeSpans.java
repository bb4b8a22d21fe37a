/*
 * Holds the twelve-hour and twenty-four-hour spans in milliseconds, 43,200,000 and 86,400,000,
 * behind static getters.
 */
package app.db;

import java.util.concurrent.TimeUnit;

public abstract class TimeSpans {

    private static final long halfDayMillis = TimeUnit.HOURS.toMillis(12);
    private static final long dayMillis = TimeUnit.HOURS.toMillis(24);

    public static final long getDayMillis() {
        return dayMillis;
    }

    public static final long getHalfDayMillis() {
        return halfDayMillis;
    }
}
