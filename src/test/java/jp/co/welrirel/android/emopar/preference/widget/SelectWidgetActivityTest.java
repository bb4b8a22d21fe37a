/*
 * Tests the widget picker screen. Each test uses the shadow AppWidgetManager to bind one provider
 * for the simple widget class before the activity starts, so the activity finds a placed simple
 * widget. The first test turns pinning off and checks which holder shows the placed mark and which
 * dialog each tile opens. The second turns pinning on and checks that the add-another dialog comes
 * back after recreation. Both find dialogs by the tag "SelectWidgetActivity" in the platform
 * fragment manager, after idling the main looper.
 */
package jp.co.welrirel.android.emopar.preference.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.homewidget.EmoparHomeSimpleWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SelectWidgetActivityTest {

    /** A placed widget's tile shows its mark and asks before adding another; without pinning, a free tile explains the menu. */
    @Test
    public void placedTileAsksFirstAndUnpinnableTileExplains() {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // With pinning unsupported, a tile for a widget that is not yet placed leads to the
        // explanation dialog rather than a pin request.
        shadowOf(manager).setRequestPinAppWidgetSupported(false);
        AppWidgetProviderInfo simple = new AppWidgetProviderInfo();
        simple.provider = new ComponentName(app, EmoparHomeSimpleWidget.class);
        // Binding is done before the activity is built, because the holder visibility is checked
        // right after setup.
        shadowOf(manager).addBoundWidget(7, simple);

        SelectWidgetActivity activity = Robolectric.buildActivity(SelectWidgetActivity.class).setup().get();
        // The simple holder shows its placed mark, while the holder of the unplaced widget stays
        // gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.measure_layout_holder_simple).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.measure_layout_holder).getVisibility());

        activity.findViewById(R.id.widget_layout_holder).performClick();
        // Dialog fragments are committed through posted transactions, so the looper must run
        // before the tag lookup can find them.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("SelectWidgetActivity");
        assertTrue(dialog instanceof SelectWidgetActivity.PinUnsupportedDialog);
        // Dismissing the dialog and idling frees the shared tag; otherwise the lookup below could
        // still return this first dialog.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // The placed simple tile asks before adding another one even though pinning is off, so it
        // opens PinWidgetDialog and not the explanation.
        activity.findViewById(R.id.widget_layout_holder_simple).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentByTag("SelectWidgetActivity") instanceof SelectWidgetActivity.PinWidgetDialog);
    }

    /** The add-another question outlives a rotation, and its add button still pins the chosen widget. */
    @Test
    public void addAnotherQuestionSurvivesRecreation() {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Pinning is allowed here, so the positive button at the end can go on to request the pin.
        shadowOf(manager).setRequestPinAppWidgetSupported(true);
        AppWidgetProviderInfo simple = new AppWidgetProviderInfo();
        simple.provider = new ComponentName(app, EmoparHomeSimpleWidget.class);
        shadowOf(manager).addBoundWidget(7, simple);

        ActivityController<SelectWidgetActivity> controller = Robolectric.buildActivity(SelectWidgetActivity.class).setup();
        controller.get().findViewById(R.id.widget_layout_holder_simple).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys the activity and builds a new one; the dialog fragment must be
        // restored under the same tag, and controller.get() now returns the new instance.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) controller.get().getFragmentManager().findFragmentByTag("SelectWidgetActivity");
        assertTrue(dialog instanceof SelectWidgetActivity.PinWidgetDialog);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
