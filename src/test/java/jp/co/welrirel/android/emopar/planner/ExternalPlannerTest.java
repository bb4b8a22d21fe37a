package jp.co.welrirel.android.emopar.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device2.LorroDorManager;
import app.model.PlannerManager;
import app.model.SpeechPriority;

/**
 * An outside planner app, started by the planner manager under its receiver's name, is asked to
 * create its service; its priority change broadcast ranks the topic. A change without a priority
 * is ignored.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalPlannerTest {

    private static final String NAME = "com.example.outside.PriorityReceiver";

    @Test
    public void outsideAppSetsThePriority() {
        Context context = RuntimeEnvironment.getApplication();
        PlannerManager manager = new PlannerManager(context, LorroDorManager.getInstance(context));
        manager.start();
        // the name under which ExternalPlannerWatcher registers the outside app's receiver
        manager.registerPlanner(NAME, ExternalPlanner.class);
        manager.stopPlanners(Collections.singletonList(NAME));
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertTrue(sent.stream().anyMatch(i -> (NAME + ".emopar.action.request_create").equals(i.getAction())));

        // the outside app forgets the priority: nothing changes
        context.sendBroadcast(new Intent(NAME + ".emopar.action.notify_priority_change"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.getPriorities().isEmpty());

        context.sendBroadcast(new Intent(NAME + ".emopar.action.notify_priority_change")
                .putExtra("priority", SpeechPriority.MIDDLE.getValue()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SpeechPriority.MIDDLE, manager.getPriorities().get(NAME));
        manager.destroy();
    }
}
