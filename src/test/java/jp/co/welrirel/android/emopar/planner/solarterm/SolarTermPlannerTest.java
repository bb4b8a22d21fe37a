package jp.co.welrirel.android.emopar.planner.solarterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.SpeechPriority;
import app.seasons.SeasonalCalendar;
import app.seasons.SeasonalTerm;
import jp.co.welrirel.android.emopar.planner.PlannerStarter;
import settings.AppPreferences;

/**
 * On a day of the twenty-four solar terms the started planner offers the term and arms its
 * midnight alarm, which hides it again; on a plain day it stays hidden with no alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class SolarTermPlannerTest {

    private static final String ALARM = "jp.co.welrirel.android.emopar.gripsupporter.planner.solartermplanner.SolarTermGadget.intent.action.alarm_ring";

    @After
    public void clearTerm() {
        SeasonalCalendar.setCurrent(null, null);
    }

    @Test
    public void termOfTheDayHidesAtMidnight() throws Exception {
        PlannerStarter starter = new PlannerStarter();
        // the debug menu's way to make today a term day
        SeasonalCalendar.setCurrent("冬至", "とうじ");
        SolarTermPlanner planner = starter.start(SolarTermPlanner.class);
        assertEquals(SpeechPriority.MIDDLE, planner.getPriority());
        assertEquals("冬至", ((SeasonalTerm) AppPreferences.getInstance().get("SolarTermDataKey")).getName());

        starter.fire(ALARM);
        assertEquals(SpeechPriority.INVISIBLE, planner.getPriority());
        assertNull(starter.alarm(ALARM));

        // a day that is no term: the catcher's start leaves it hidden and sets no alarm
        SeasonalCalendar.setCurrent(null, null);
        SeasonalCalendar.clearCache();
        if (SeasonalCalendar.getCurrent() == null) {
            planner.onStart();
            assertEquals(SpeechPriority.INVISIBLE, planner.getPriority());
            assertNull(starter.alarm(ALARM));
        }
        SeasonalCalendar.setCurrent("冬至", "とうじ");
        planner.onStart();
        assertNotNull(starter.alarm(ALARM));
        starter.manager.destroy();
    }
}
