package jp.co.welrirel.android.emopar.planner.gourmetspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.db.LocationHelper;
import jp.co.welrirel.android.emopar.planner.PlannerStarter;
import settings.AppPreferences;

/**
 * With no location known the gourmet planner loads nothing and sets its worker for the top of the
 * next hour; when the worker runs with a location known, the planner picks the spots of that place
 * and sets the next run.
 */
@RunWith(RobolectricTestRunner.class)
public class GourmetSpotWorkerTest {

    private static final String RECOMMENDED = "GourmetSpotPlannerRecommendIndexListKey";

    @Test
    public void topOfTheHourRunPicksSpotsOfThePlace() throws Exception {
        PlannerStarter starter = new PlannerStarter();
        starter.useTestWorkManager();
        String tag = starter.context.getPackageName() + ":gourmetSpotTimer";
        AppPreferences.getInstance().putIntArray(RECOMMENDED, null);
        starter.start(GourmetSpotPlanner.class);
        assertNull(AppPreferences.getInstance().get(RECOMMENDED));

        LocationHelper.insertLocation(starter.context, 35.0, 135.0, 10f, "gps", System.currentTimeMillis(), new LinkedHashMap());
        starter.runDueWork(tag);
        assertNotNull(AppPreferences.getInstance().get(RECOMMENDED));
        int pending = 0;
        for (WorkInfo info : WorkManager.getInstance(starter.context).getWorkInfosByTag(tag).get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                pending++;
            }
        }
        assertEquals(1, pending);
        starter.manager.destroy();
    }
}
