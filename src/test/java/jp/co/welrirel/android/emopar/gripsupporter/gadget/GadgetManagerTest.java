package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.gripsupporter.overlay.FullScreenActivityGadgetView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The planner's active topic picks the gadget of that name; spoken, it opens the full-screen
 * gadget view with the gadget's views.
 */
@RunWith(RobolectricTestRunner.class)
public class GadgetManagerTest {

    @Test
    public void spokenTopicOpensItsGadgetFullScreen() {
        Context context = RuntimeEnvironment.getApplication();
        GadgetManager manager = OneTopicGadgetManager.create(context);
        manager.loadGadgets();
        manager.initialize(false);
        manager.deliver("requestScreenOn", null);
        manager.onPlanUpdate(true);

        // A topic that is not active shows nothing.
        manager.onShowPlanner2("Weather");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        manager.onShowPlanner2("InternalDiskUsage");
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FullScreenActivityGadgetView.class.getName(), shown.getComponent().getClassName());
        assertEquals("SPEAK", shown.getStringExtra("ExtraShowReason"));
        RemoteViews views = shown.getParcelableExtra("ExtraGadgetView");
        String text = GadgetManager.collectText((ViewGroup) views.apply(context, null));
        assertTrue(text, text.contains(context.getString(R.string.remoteviews_internal_diskusage_title6)));

        ActivityController<FullScreenActivityGadgetView> controller =
                Robolectric.buildActivity(FullScreenActivityGadgetView.class, shown).setup();
        FullScreenActivityGadgetView activity = controller.get();
        // The contents slide in after the icon and comment delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        ViewGroup root = activity.findViewById(R.id.layout_gadget);
        assertTrue(GadgetManager.collectText(root), GadgetManager.collectText(root).contains(
                context.getString(R.string.remoteviews_internal_diskusage_title6)));
        activity.findViewById(R.id.close_button).performClick();
        assertTrue(activity.isFinishing());

        // initialize watches package changes; stopListening and then release leave no watcher.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:jp.co.example"));
        assertTrue(hasPackageWatcher(added));
        manager.stopListening();
        manager.release();
        assertFalse(hasPackageWatcher(added));
    }

    private static boolean hasPackageWatcher(Intent intent) {
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(intent)) {
            if (receiver.getClass().getSimpleName().equals("GadgetManagerReceiver")) {
                return true;
            }
        }
        return false;
    }
}
