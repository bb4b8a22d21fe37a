package jp.co.welrirel.android.emopar.planner.greeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.device2.LorroDorManager;
import app.model.PlannerManager;
import jp.co.welrirel.android.environment.db.contact.EnvInteligenceDBData;
import greeting.GreetingModule.GreetingType;
import settings.AppPreferences;

/**
 * The greeting planner, started by the planner manager, picks the welcome when the home flag
 * comes back on after the user went out, and asks to speak; the flag turning on without an outing
 * brings no welcome.
 */
@RunWith(RobolectricTestRunner.class)
public class GreetingPlannerTest {

    private static final String NAME = GreetingPlanner.class.getName();

    @Test
    public void comingHomeAfterGoingOutPicksTheWelcome() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The providers trust a debuggable build; the release key is not at hand here.
        Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Robolectric makes a provider on its first use; making the habit provider here keeps the
        // planner thread and the catcher thread from racing to make it.
        context.getContentResolver().query(EnvInteligenceDBData.HabitSummary.URI, null, null, null, null).close();
        // the morning and daytime greetings are already spoken today, so the time of day leaves
        // the welcome the first greeting in line
        long now = System.currentTimeMillis();
        context.getSharedPreferences("jp.co.welrirel.android.emopar.brain.planner.greeting", Context.MODE_PRIVATE).edit()
                .putLong("MorningSpeak", now).putLong("DayTimeSpeak", now).commit();
        PlannerManager manager = new PlannerManager(context, LorroDorManager.getInstance(context));
        manager.start();
        manager.registerPlanner(NAME, GreetingPlanner.class);
        manager.stopPlanners(Collections.singletonList(NAME));
        GreetingPlanner planner = null;
        // findPlanner waits on the manager's lock, which its thread holds until onResume is done
        for (int tries = 0; planner == null && tries < 50; tries++) {
            planner = (GreetingPlanner) manager.findPlanner("Greeting");
            Thread.sleep(100);
        }

        // home flag on, but the user never went out: no welcome
        planner.onIndexedFlag(1, true);
        assertNotEquals(GreetingType.ReturnHome.getValue(), AppPreferences.getInstance().getInt("GreetingDataKey", -1));

        planner.onIndexedFlag(1, false);
        planner.onIndexedFlag(1, true);
        assertEquals(GreetingType.ReturnHome.getValue(), AppPreferences.getInstance().getInt("GreetingDataKey", -1));
        assertTrue(manager.getPriorities().containsKey("Greeting"));
        manager.destroy();
    }
}
