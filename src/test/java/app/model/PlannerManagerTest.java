package app.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import app.device2.LorroDorManager;

import java.util.Collections;

import jp.co.welrirel.android.emopar.planner.getoffStation.GetoffStationPlanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A planner that PlannerManager starts registers through LorroDorManager, so the catcher of its
 * listener types runs; unregistering every planner stops it again.
 */
@RunWith(RobolectricTestRunner.class)
public class PlannerManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static boolean isRunning(LorroDorManager lorroDor, String catcher) {
        String[] names = lorroDor.getStringArray("DebugActiveCatchers");
        return names != null && String.join("", names).contains(catcher);
    }

    private static void waitFor(LorroDorManager lorroDor, String catcher, boolean running) throws InterruptedException {
        for (int i = 0; i < 100 && isRunning(lorroDor, catcher) != running; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void startedPlannerRunsItsCatcher() throws InterruptedException {
        // The vehicle catcher reads the app's own provider, which trusts a debug build here.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        LorroDorManager lorroDor = LorroDorManager.getInstance(context);
        PlannerManager manager = new PlannerManager(context, lorroDor);
        manager.start();
        String name = GetoffStationPlanner.class.getName();
        manager.registerPlanner(name, GetoffStationPlanner.class);

        // PlannerManager's stopPlanners starts the named planners on its planner thread and
        // returns once they stand.
        manager.stopPlanners(Collections.singletonList(name));
        assertNotNull(manager.getPlanner(name));
        waitFor(lorroDor, "GetOffStation", true);
        assertTrue(isRunning(lorroDor, "GetOffStation"));

        manager.stopAndUnregisterAll();
        assertNull(manager.getPlanner(name));
        waitFor(lorroDor, "GetOffStation", false);
        assertFalse(isRunning(lorroDor, "GetOffStation"));
    }
}
