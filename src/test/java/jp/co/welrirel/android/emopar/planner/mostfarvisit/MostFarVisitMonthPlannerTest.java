package jp.co.welrirel.android.emopar.planner.mostfarvisit;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.db.DistanceHistoryDb;
import app.db.LocationHelper;
import app.db.SharedDataStore;
import app.model.SpeechPriority;
import jp.co.welrirel.android.emopar.planner.PlannerStarter;
import settings.AppPreferences;

/**
 * The monthly distance planner's alarm rings at 10:00 on the last day of the month and sets the
 * next one; on that day, at home, it keeps the month's total and asks to speak. On any other day
 * the total counts for nothing yet.
 */
@RunWith(RobolectricTestRunner.class)
public class MostFarVisitMonthPlannerTest {

    private static final String ALARM = "intent.action.emopar.alarm.mostfarvisit.month";
    private static final String TOTAL = "MostFarVisitMonthPlanner_KEY_VISIT_DISTANCE_TOTAL_MONTH";

    @Test
    public void monthEndAlarmKeepsTheMonthsTotal() throws Exception {
        PlannerStarter starter = new PlannerStarter();
        AppPreferences.getInstance().put(TOTAL, null);
        MostFarVisitMonthPlanner planner = starter.start(MostFarVisitMonthPlanner.class);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(starter.alarm(ALARM).getTriggerAtMs());
        assertEquals(10, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(at.getActualMaximum(Calendar.DAY_OF_MONTH), at.get(Calendar.DAY_OF_MONTH));

        long now = System.currentTimeMillis();
        DistanceHistoryDb.saveTotalDistance(starter.context, 45_000, now, 35.0, 135.0);
        LocationHelper.insertLocation(starter.context, 35.0, 135.0, 10f, "gps", now, new LinkedHashMap());
        SharedDataStore.putBoolean(starter.context, "HomeInOutKeyInHome", true);
        starter.fire(ALARM);
        Calendar today = Calendar.getInstance();
        boolean monthEnd = today.get(Calendar.DAY_OF_MONTH) == today.getActualMaximum(Calendar.DAY_OF_MONTH);
        assertEquals(monthEnd, AppPreferences.getInstance().get(TOTAL) != null);
        assertEquals(monthEnd ? SpeechPriority.HIGH : SpeechPriority.INVISIBLE, planner.getPriority());
        assertEquals(at.getTimeInMillis(), starter.alarm(ALARM).getTriggerAtMs());
        starter.manager.destroy();
    }
}
