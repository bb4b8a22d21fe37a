/*
 * Checks how ListenerKeys delivers named changes to a listener. It lists the change names that a
 * listener's interfaces take and, for each name, turns the bundle into a call on the matching
 * interface. One inner listener implements two interfaces and appends what it receives to a shared
 * list, which each test asserts on; other tests use lambdas for single-method listener types.
 * shouldRelease returns true when a helper handled the change and false when the name has none.
 */
package app.environment.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.welrirel.android.environment.db.data.LandmarkData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A named change reaches a listener through the change helper of the type it implements. */
@RunWith(RobolectricTestRunner.class)
public class ListenerKeysTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared by the inner class and the lambdas; JUnit builds a new test instance per test, so
     * each test starts with it empty.
     */
    private final List<Object> received = new ArrayList<>();

    /** Takes the battery and the weather changes. */
    private class BatteryWeatherListener implements TripleListener, ListUpdateListener {
        @Override
        public void onTriple(int first, int second, long value) {
            received.add(Arrays.asList(first, second, value));
        }

        @Override
        public void onListUpdated(List list, long time) {
            // Records only the list's size, or null, so the weather test can count entries without
            // reading them.
            received.add(list == null ? null : list.size());
        }
    }

    @Test
    public void batteryChangeReachesItsListener() {
        EnvListener listener = new BatteryWeatherListener();
        ListenerKeys keys = new ListenerKeys(listener, context);
        // Two implemented interfaces give two names, in this order.
        assertEquals(Arrays.asList("Battery", "Weather"), keys.getKeys());

        Bundle battery = new Bundle();
        // onTriple receives event_type as first, the level as second and lastupdate as value, as
        // the assertion below shows.
        battery.putInt("event_type", 2);
        battery.putInt("keyBatteryLevel", 15);
        battery.putLong("lastupdate", 1234L);
        assertTrue(keys.shouldRelease("Battery", battery, listener));
        assertEquals(Arrays.asList(Arrays.asList(2, 15, 1234L)), received);
    }

    @Test
    public void weatherListHoldsTomorrowOnlyWhenGivenAndNullWithoutBundle() {
        EnvListener listener = new BatteryWeatherListener();
        ListenerKeys keys = new ListenerKeys(listener, context);
        Bundle today = new Bundle();
        today.putInt("Weather", 100);
        // The copy constructor keeps today's value, and tomorrow's is added on top.
        Bundle both = new Bundle(today);
        both.putInt("WeatherTomorrow", 200);

        keys.onChange("Weather", today, listener);
        keys.onChange("Weather", both, listener);
        keys.onChange("Weather", null, listener);
        // Today alone gives one entry, both values give two, and a null bundle gives a null list.
        assertEquals(Arrays.asList(1, 2, null), received);
    }

    @Test
    public void changeWithoutHelperIsLeftToTheNamedRoute() {
        EnvListener listener = new BatteryWeatherListener();
        ListenerKeys keys = new ListenerKeys(listener, context);
        // This listener has no helper for Shake, so nothing is called, and false leaves the change
        // for other handling.
        assertFalse(keys.shouldRelease("Shake", new Bundle(), listener));
        assertTrue(received.isEmpty());

        NamedBundleListener named = (name, message) -> received.add(name);
        // A NamedBundleListener takes changes by name alone, so it lists no keys.
        assertTrue(new ListenerKeys(named, context).getKeys().isEmpty());
    }

    @Test
    public void serverFileListIsDroppedOnBadJson() {
        List<List> lists = new ArrayList<>();
        // Each delivered list is appended, so a change that delivers nothing adds nothing here.
        ListListener listener = lists::add;
        ListenerKeys keys = new ListenerKeys(listener, context);
        Bundle good = new Bundle();
        good.putString("ServerFileList", "{\"data_list\":[{\"register-type\":\"voice\",\"hash\":\"ab\","
                + "\"version\":3,\"url\":\"http://localhost/v\",\"size\":10}]}");
        Bundle bad = new Bundle();
        // The entry lacks the fields the good one carries; its change still delivers a list, but
        // an empty one.
        bad.putString("ServerFileList", "{\"data_list\":[{\"hash\":\"ab\"}]}");

        keys.onChange("ServerFile", good, listener);
        keys.onChange("ServerFile", bad, listener);
        keys.onChange("ServerFile", new Bundle(), listener);
        // Two deliveries from the good and the bad bundle; the bundle without ServerFileList
        // delivers none.
        assertEquals(2, lists.size());
        assertEquals(1, lists.get(0).size());
        assertTrue(lists.get(1).isEmpty());
    }

    @Test
    public void onlyRepeatVisitLooksUpTheLastVisit() {
        // The environment provider trusts a debuggable build. No visit is stored: the lookup
        // answers -1, while a first visit reports 0 without asking.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Records count, start time and last visit time for each delivered visit.
        LandmarkListener listener = (landmark, count, start, last) -> received.add(Arrays.asList(count, start, last));
        ListenerKeys keys = new ListenerKeys(listener, context);
        LandmarkData landmark = new LandmarkData("Park", "park", new Location("test"), 0, "g", "s", "L1",
                LandmarkData.LandmakDataType.STATION);
        // Only the visit count differs between the two changes, so any difference in the last time
        // comes from it.
        for (int count : new int[] {1, 3}) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("Landmark", landmark);
            bundle.putInt("VisitCount", count);
            bundle.putLong("StartTime", 900L);
            keys.onChange("VisitCount", bundle, listener);
        }
        // The start time passes through unchanged for both counts.
        assertEquals(Arrays.asList(Arrays.asList(1, 900L, 0L), Arrays.asList(3, 900L, -1L)), received);
    }
}
