/*
 * Tests of a gadget manager made by OneTopicGadgetManager.create, run against its real receivers
 * and the activities it starts. The first two tests call loadGadgets, initialize, deliver
 * "requestScreenOn" and onPlanUpdate(true), in that order, before asking for a display.
 * onShowPlanner with the active topic's name starts FullScreenActivityGadgetView with the gadget's
 * RemoteViews and a show reason, and the tests build that activity from the captured intent. The
 * last test makes an outside app resolvable and broadcasts that its package was added. It then
 * checks the start and stop broadcasts the manager sends for that app.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.gripsupporter.overlay.FullScreenActivityGadgetView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
        manager.onShowPlanner("Weather");
        // No activity is started for a topic that is not active, so the queue is empty.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        manager.onShowPlanner("InternalDiskUsage");
        // getNextStartedActivity also removes the intent from the queue, so each call sees only
        // starts made after the previous one.
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FullScreenActivityGadgetView.class.getName(), shown.getComponent().getClassName());
        assertEquals("SPEAK", shown.getStringExtra("ExtraShowReason"));
        RemoteViews views = shown.getParcelableExtra("ExtraGadgetView");
        // RemoteViews.apply inflates the views with no parent, and collectText gathers their texts
        // so the title string can be searched for.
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
        // initialize registered the package watcher; stopListening followed by release must remove
        // it.
        assertTrue(hasPackageWatcher(added));
        manager.stopListening();
        manager.release();
        assertFalse(hasPackageWatcher(added));
    }

    @Test
    public void stillBackgroundReleasesTheImageItCovers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GadgetManager manager = OneTopicGadgetManager.create(context);
        manager.loadGadgets();
        manager.initialize(false);
        manager.deliver("requestScreenOn", null);
        manager.onPlanUpdate(true);
        manager.onShowPlanner("InternalDiskUsage");
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The extras go on the captured intent before the activity is built from it. The path
        // points at a PNG written by writeImage.
        shown.putExtra("ExtraBackgroundDl", writeImage(context, "first.png"));
        // Turning the background animation off gives the static reveal this test relies on.
        shown.putExtra("ExtraBackgroundDisableAnimate", true);
        ActivityController<FullScreenActivityGadgetView> controller =
                Robolectric.buildActivity(FullScreenActivityGadgetView.class, shown).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        // A second background without the pan: once its reveal covers the first, the first's
        // bitmap is let go.
        controller.newIntent(new Intent(shown).putExtra("ExtraBackgroundDl", writeImage(context, "second.png")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup background = controller.get().findViewById(R.id.background);
        // Both backgrounds stay as children, the older at index 0 and the newer at 1. Only the
        // older one's image has its drawable cleared.
        assertEquals(2, background.getChildCount());
        assertNull(((ImageView) ((ViewGroup) background.getChildAt(0)).getChildAt(0)).getDrawable());
        assertNotNull(((ImageView) ((ViewGroup) background.getChildAt(1)).getChildAt(0)).getDrawable());
    }

    /**
     * Writes a 40x80 ARGB_8888 bitmap as PNG into the app's files directory and returns its
     * absolute path, the form the ExtraBackgroundDl extra carries. The quality of 100 is ignored
     * for PNG.
     */
    private static String writeImage(Context context, String name) throws Exception {
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    @Test
    public void installedOutsideAppGetsItsGadget() {
        Context context = RuntimeEnvironment.getApplication();
        GadgetManager manager = OneTopicGadgetManager.create(context);
        manager.loadGadgets();
        manager.initialize(false);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.outside";
        // The activity name is OneTopicGadgetManager.OUTSIDE. The broadcast actions checked below
        // are this same value with suffixes appended.
        info.activityInfo.name = OneTopicGadgetManager.OUTSIDE;
        // Resolving the request_priority action to this package makes it look like an app that
        // answers that action.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent("jp.co.welrirel.android.emopar.intent.action.request_priority"), info);
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.outside")));
        // Idling lets the manager's package receiver handle the added package before the plan is
        // updated.
        shadowOf(Looper.getMainLooper()).idle();

        // Its topic is now the first active one: the display asks the app to update, and stop.
        manager.onPlanUpdate(true);
        // Start and stop use the same "Screen" reason. Both actions are looked for among every
        // broadcast sent so far, and their order is not checked.
        manager.startDisplay("Screen");
        manager.stopDisplay("Screen");
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            sent.add(intent.getAction());
        }
        assertTrue(sent.toString(), sent.contains(OneTopicGadgetManager.OUTSIDE + ".gripsupporter.action.request_update_start"));
        assertTrue(sent.toString(), sent.contains(OneTopicGadgetManager.OUTSIDE + ".gripsupporter.action.request_update_stop"));
    }

    private static boolean hasPackageWatcher(Intent intent) {
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(intent)) {
            // Receivers are matched by simple class name, since that class is not referenced here.
            if (receiver.getClass().getSimpleName().equals("GadgetManagerReceiver")) {
                return true;
            }
        }
        return false;
    }
}
