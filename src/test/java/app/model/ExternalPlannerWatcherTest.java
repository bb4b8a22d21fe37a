/*
 * Checks that a registered ExternalPlannerWatcher reacts to package added and removed broadcasts.
 * It asks the package manager which receiver handles the request_priority action, then registers
 * or unregisters that receiver's class name with PlannerManager. Adding and removing a resolve
 * entry on the package manager shadow decides what the watcher finds, and isRegistered is read
 * after each broadcast.
 */
package app.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import app.device2.LorroDorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An outside planner app (a receiver of the request_priority action) is registered as a planner
 * when a package broadcast arrives, and unregistered once its receiver is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalPlannerWatcherTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The broadcast carries a package URI as a real package event does. Idling the main looper
     * delivers it to the watcher's receiver before this helper returns.
     */
    private void sendPackageBroadcast(String action) {
        context.sendBroadcast(new Intent(action, Uri.parse("package:com.example.outside")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void outsidePlannerFollowsItsPackage() {
        PlannerManager manager = new PlannerManager(context, LorroDorManager.getInstance(context));
        ExternalPlannerWatcher watcher = new ExternalPlannerWatcher(context, manager);
        watcher.register();
        String name = "com.example.outside.PriorityReceiver";

        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.outside";
        info.activityInfo.name = name;
        Intent request = new Intent("jp.co.welrirel.android.emopar.intent.action.request_priority");
        // With this entry, a query for the request_priority intent finds the outside receiver.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(request, info);
        // A broadcast of another action leaves the planners as they are.
        sendPackageBroadcast(Intent.ACTION_PACKAGE_FIRST_LAUNCH);
        assertFalse(manager.isRegistered(name));

        sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED);
        assertTrue(manager.isRegistered(name));

        // The entry goes first, so the REMOVED broadcast finds no receiver left and the planner is
        // unregistered.
        shadowOf(context.getPackageManager()).removeResolveInfosForIntent(request, "com.example.outside");
        sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED);
        assertFalse(manager.isRegistered(name));
    }
}
