/*
 * Runs MoonPhasePlanner under a real PlannerManager with the moon phase forced through
 * IconResolver's debug setter. Instead of waiting for the evening alarm, the test broadcasts the
 * planner's action itself. It checks the "MoonPhase" priority: absent at phase 5 both before and
 * after a broadcast, and MIDDLE after a broadcast at phase 14.
 */
package jp.co.welrirel.android.emopar.brain.planner.moonphase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.device.IconResolver;
import app.device2.LorroDorManager;
import app.model.PlannerManager;
import app.model.SpeechPriority;

/**
 * The planner started by the brain's planner manager stays silent on a plain moon day, also when
 * its evening alarm rings; the alarm on a full moon day raises it to MIDDLE.
 */
@RunWith(RobolectricTestRunner.class)
public class MoonPhasePlannerTest {

    private static final String NAME = MoonPhasePlanner.class.getName();
    private static final String ACTION = "jp.co.welrirel.android.emopar.brain.planner.moonphase.ACTION";

    /**
     * The debug phase is static state. Clearing it after each test keeps later tests on the real
     * phase.
     */
    @After
    public void clearPhase() {
        IconResolver.clearDebugPhase();
    }

    @Test
    public void alarmOnAFullMoonRaisesThePlanner() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        IconResolver.setDebugPhase(5); // no named phase
        PlannerManager manager = new PlannerManager(context, LorroDorManager.getInstance(context));
        manager.start();
        manager.registerPlanner(NAME, MoonPhasePlanner.class);
        manager.stopPlanners(Collections.singletonList(NAME));
        // Waits, up to 50 × 100 ms, until the manager lists the planner as running.
        for (int tries = 0; !manager.getPlannerNames().contains(NAME) && tries < 50; tries++) {
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
        // A silent planner has no entry at all in the priorities map, not just a low one.
        assertFalse(manager.getPriorities().containsKey("MoonPhase"));

        // The same action the planner's evening alarm delivers, sent directly.
        context.sendBroadcast(new Intent(ACTION));
        ShadowLooper.idleMainLooper();
        assertFalse(manager.getPriorities().containsKey("MoonPhase"));

        // The phase changes without restarting the planner, so the planner must read it again on
        // each broadcast.
        IconResolver.setDebugPhase(14); // full moon
        context.sendBroadcast(new Intent(ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(SpeechPriority.MIDDLE, manager.getPriorities().get("MoonPhase"));
        manager.destroy();
    }
}
