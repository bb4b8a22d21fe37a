/*
 * Starts FamousSpotPlanner on the test work manager and runs its periodic work by tag twice, once
 * while the planner runs and once after the manager stops all planners, reading the stored index
 * list after each run.
 */
package jp.co.welrirel.android.emopar.planner.famousspot;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.welrirel.android.emopar.planner.PlannerStarter;
import settings.AppPreferences;

/** The famous spot planner's periodic worker makes it pick its spots again every three hours. */
@RunWith(RobolectricTestRunner.class)
public class FamousSpotRotateWorkerTest {

    @Test
    public void periodicRunRotatesTheSpots() throws Exception {
        PlannerStarter starter = new PlannerStarter();
        starter.useTestWorkManager();
        starter.start(FamousSpotPlanner.class);
        // Cleared after start, so a value found after the run can only come from the worker.
        AppPreferences.getInstance().putIntArray("FamousSpotIndexList", null);

        starter.runDueWork("FamousSpot_Periodic");
        assertNotNull(AppPreferences.getInstance().get("FamousSpotIndexList"));

        // stopped, the planner cancels the rotation
        starter.manager.stopAndUnregisterAll();
        // Cleared again, so a null afterwards shows the second run rotated nothing.
        AppPreferences.getInstance().putIntArray("FamousSpotIndexList", null);
        starter.runDueWork("FamousSpot_Periodic");
        assertNull(AppPreferences.getInstance().get("FamousSpotIndexList"));
        starter.manager.destroy();
    }
}
