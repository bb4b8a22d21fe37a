/*
 * Starts GadgetActivity with RemoteViews in the ExtraGadgetView extra and checks that it inflates
 * them into its gadget frame. The center key must do nothing until an info PendingIntent is
 * delivered through a new intent; once it is, the key must start that intent and finish the
 * activity. Destroying the activity must broadcast the finished action, and a back key followed by
 * the full lifecycle must send that broadcast exactly once.
 */
package jp.co.welrirel.android.emopar.gripsupporter.overlay;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.co.welrirel.android.emopar.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GadgetActivityTest {

    @Test
    public void showsTheGadgetViewsAndTheCenterKeyOpensItsInfo() {
        Context context = RuntimeEnvironment.getApplication();
        // A platform one-line layout serves as the gadget's views, so text1 can be found in the
        // frame after inflation.
        RemoteViews views = new RemoteViews(context.getPackageName(), android.R.layout.simple_list_item_1);
        views.setTextViewText(android.R.id.text1, "Sunny 25℃");
        Intent start = new Intent(context, GadgetActivity.class).putExtra("ExtraGadgetView", views);
        ActivityController<GadgetActivity> controller = Robolectric.buildActivity(GadgetActivity.class, start).setup();
        GadgetActivity activity = controller.get();

        FrameLayout frame = activity.findViewById(R.id.gadget_view);
        assertEquals("Sunny 25℃", ((TextView) frame.findViewById(android.R.id.text1)).getText().toString());
        // Without an info intent the center key does nothing.
        activity.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // No activity is started and the activity stays open.
        assertFalse(activity.isFinishing());

        Intent info = new Intent(Intent.ACTION_VIEW).setPackage(context.getPackageName());
        // newIntent hands the info PendingIntent to the running activity rather than starting a
        // new one.
        controller.newIntent(new Intent().putExtra("ExtraInfoIntent",
                PendingIntent.getActivity(context, 0, info, PendingIntent.FLAG_IMMUTABLE)));
        activity.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // A PendingIntent sends its launch through the application, so the started activity is
        // read from the application's shadow.
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());

        controller.destroy();
        // Index 0 assumes the finished action is the first broadcast the application sent in this
        // test.
        assertEquals("jp.co.welrirel.android.intent.action.ActivityGadgetViewer.ACTION_FINISHED_ACTIVITY",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void backKeyTellsTheViewerOnceThatTheGadgetClosed() {
        Context context = RuntimeEnvironment.getApplication();
        RemoteViews views = new RemoteViews(context.getPackageName(), android.R.layout.simple_list_item_1);
        Intent start = new Intent(context, GadgetActivity.class).putExtra("ExtraGadgetView", views);
        ActivityController<GadgetActivity> controller = Robolectric.buildActivity(GadgetActivity.class, start).setup();
        GadgetActivity activity = controller.get();

        // onKeyUp must return true for back, marking the key as handled.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
        // The activity is run through pause, stop and destroy after finishing, so that a broadcast
        // sent from more than one of these steps would be counted.
        controller.pause().stop().destroy();
        int finished = 0;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("jp.co.welrirel.android.intent.action.ActivityGadgetViewer.ACTION_FINISHED_ACTIVITY".equals(sent.getAction())) {
                finished++;
            }
        }
        // Exactly one finished broadcast is allowed whatever mix of back handling and teardown
        // sent it.
        assertEquals(1, finished);
    }
}
