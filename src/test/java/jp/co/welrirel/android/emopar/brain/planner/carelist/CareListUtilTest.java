/*
 * Checks the Japanese labels getRelativeDayLabel returns for five spans, each given as
 * milliseconds built from whole or fractional days.
 */
package jp.co.welrirel.android.emopar.brain.planner.carelist;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The interval that a repeated ToDo's suggestion names: a week, months, a year, or a day count. */
@RunWith(RobolectricTestRunner.class)
public class CareListUtilTest {

    @Test
    public void intervalsReadAsWeeksMonthsYearsOrDays() {
        Context context = RuntimeEnvironment.getApplication();
        long day = TimeUnit.DAYS.toMillis(1L);
        assertEquals("1週間", CareListUtil.getRelativeDayLabel(context, 7 * day));
        // 14.9 days, truncated to a long of milliseconds, still reads as two weeks, so a part day
        // neither adds a week nor drops to a day count.
        assertEquals("2週間", CareListUtil.getRelativeDayLabel(context, (long) (14.9 * day)));
        // 180 days reads as half a year. 545 days below reads as a year and a half.
        assertEquals("半年", CareListUtil.getRelativeDayLabel(context, 180 * day));
        assertEquals("1年半", CareListUtil.getRelativeDayLabel(context, 545 * day));
        // Ten days, not a multiple of seven, is told as a plain day count.
        assertEquals("10日", CareListUtil.getRelativeDayLabel(context, 10 * day));
    }
}
