/*
 * Checks the Japanese distance and duration texts under Robolectric. Distances come out as an
 * approximate figure, and short distances, or the battery-saving location mode, give the nearby
 * word. Durations come back as a four-part array: hour number, hour unit, minute number, minute
 * unit.
 */
package app.format;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The distance and duration texts that the gadgets and the summary show. */
@RunWith(RobolectricTestRunner.class)
public class FormatUtilsTest {

    @Test
    public void distancesAreApproximateAndNearOnesOrCoarseFixesReadNearby() {
        Context context = RuntimeEnvironment.getApplication();
        // Mode 3 is Settings.Secure.LOCATION_MODE_HIGH_ACCURACY, under which distances are written
        // out as figures.
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, 3);
        assertEquals("約1.2km", FormatUtils.formatDistance(context, 1234f));
        // 320 m comes out as about 300 m, and 1234 m as about 1.2 km.
        assertEquals("約300m", FormatUtils.formatDistance(context, 320f));
        assertEquals("近く", FormatUtils.formatDistance(context, 30f));
        // the battery-saving mode's network fixes give no distance
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, 2);
        assertEquals("近く", FormatUtils.formatDistance(context, 1234f));
    }

    @Test
    public void durationsSplitIntoHoursAndMinutes() {
        Context context = RuntimeEnvironment.getApplication();
        assertArrayEquals(new String[]{"1", "時間", "30", "分"}, FormatUtils.formatDuration(90 * 60000L, context));
        // Under an hour the hour pair is two empty strings, so the array still has four slots.
        assertArrayEquals(new String[]{"", "", "45", "分"}, FormatUtils.formatDuration(45 * 60000L, context));
    }
}
