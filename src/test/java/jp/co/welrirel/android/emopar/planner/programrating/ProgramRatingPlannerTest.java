/*
 * Seeds the rating provider with a row dated today, starts the planner and reads back the single
 * item it kept in AppPreferences. A row for the rating day is then added, and the start broadcast
 * is sent so the planner reads the feed again. The wall-clock hour decides which alarm is pending
 * and which day is the rating day, so the test reads the clock and chooses its expectations from
 * it.
 */
package jp.co.welrirel.android.emopar.planner.programrating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import api.ProviderUris;
import epg.schedule.FeedItem;
import jp.co.welrirel.android.emopar.planner.PlannerStarter;
import settings.AppPreferences;

/**
 * The rating planner keeps the ratings of the rating day (yesterday; before 02:00 the day
 * before), falling back to the newest day the feed holds; it arms its 18:00 start or 02:00 end
 * alarm, and the start broadcast reads the feed again.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramRatingPlannerTest {

    private static final String START = "jp.co.welrirel.android.emopar.planner.programrating.intent.action.activate_start";
    private static final String END = "jp.co.welrirel.android.emopar.planner.programrating.intent.action.activate_end";

    /**
     * Local midnight of the day daysBack days before today, with every time field cleared: 0 gives
     * today 00:00:00.000 and 1 gives yesterday 00:00:00.000, so DATE falls exactly on a day
     * boundary.
     */
    private static long dayStart(int daysBack) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -daysBack);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    /**
     * One rank-1 row per call, dated by the day's start in milliseconds.
     */
    private static void insertRating(Context context, long day, String title) {
        ContentValues row = new ContentValues();
        row.put("DATE", day);
        row.put("RANK", 1);
        row.put("TITLE", title);
        row.put("AREA", "関東");
        context.getContentResolver().insert(ProviderUris.programRatingUri, row);
    }

    /**
     * Fails unless exactly one item is kept, then returns that item's title.
     */
    private static String keptTitle() {
        List kept = AppPreferences.getInstance().getList("ProgramingRatingDataListKey");
        assertEquals(1, kept.size());
        return ((FeedItem) kept.get(0)).getTitle();
    }

    @Test
    public void startAlarmReadsTheRatingDay() throws Exception {
        PlannerStarter starter = new PlannerStarter();
        // only today's ratings: not the rating day, so the newest day is kept
        insertRating(starter.context, dayStart(0), "today");
        starter.start(ProgramRatingPlanner.class);
        assertEquals("today", keptTitle());

        Calendar at = Calendar.getInstance();
        // Whichever alarm is pending sets the expected hour: START must ring at 18, otherwise END
        // must ring at 2; with neither pending, alarm(END) is null and the test throws.
        boolean starts = starter.alarm(START) != null;
        at.setTimeInMillis(starter.alarm(starts ? START : END).getTriggerAtMs());
        assertEquals(starts ? 18 : 2, at.get(Calendar.HOUR_OF_DAY));

        // Mirrors the rating-day rule: at 01:30 the row goes two days back, and at 10:00 it goes
        // one day back.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        insertRating(starter.context, dayStart(hour < 2 ? 2 : 1), "rating day");
        starter.context.sendBroadcast(new Intent(START));
        // The broadcast is delivered on the main looper, so the idle lets the planner re-read the
        // feed before keptTitle checks it.
        ShadowLooper.idleMainLooper();
        assertEquals("rating day", keptTitle());
        // After the re-read one of the two alarms is pending again.
        assertTrue(starter.alarm(START) != null || starter.alarm(END) != null);
        starter.manager.destroy();
    }
}
