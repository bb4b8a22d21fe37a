/*
 * Builds the home widget's RemoteViews directly from WidgetViewsMaker, with no widget manager or
 * broadcast involved. A pedometer gadget is resumed and its views are recorded in
 * GadgetBubbleHistory. Then an options Bundle naming the simple widget provider and the gadget
 * update action is turned into views and inflated. The gadget history is the state that carries
 * the gadget's texts from the first half of the test into the built widget.
 */
package jp.co.welrirel.android.emopar.homewidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.GadgetBubbleHistory;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.pedometer.PedometerWeekGadget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * A gadget shown on the lock screen is copied into the home widget on the gadget update: the
 * widget's gadget segment shows the gadget's own texts.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetGadgetBuilderTest {

    @Test
    public void shownGadgetIsCopiedIntoTheHomeWidget() {
        Context context = RuntimeEnvironment.getApplication();
        PedometerWeekGadget gadget = new PedometerWeekGadget(context);
        gadget.onResume();
        // The entry is stored under the gadget's class name, together with its intent, views and
        // name; the widget built below finds the gadget's views through this history.
        GadgetBubbleHistory.addToHistory(context, PedometerWeekGadget.class.getName(), gadget.getIntent(), -1,
                gadget.getViews(), gadget.getGadgetName());

        Bundle option = new Bundle();
        option.putString("OPTION_PROVIDER_NAME", EmoparHomeSimpleWidget.class.getName());
        option.putString("EXTRA_WIDGET_UPDATE_ACTION", "jp.co.welrirel.android.emopar.homewidget.WIDGET_GADGET_UPDATE");
        // The size options a launcher would report for the widget: a minimum width of 300 and a
        // maximum height of 200.
        option.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300);
        option.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200);
        // apply inflates the RemoteViews into a real View with no parent, so findViewById can
        // reach the copied gadget views.
        View widget = WidgetViewsMaker.buildWidgetViews(context, option).apply(context, null);

        View segment = widget.findViewById(R.id.gadgetSegmentLayout);
        TextView steps = segment.findViewById(R.id.widget_base_bottom_caption1);
        assertNotNull("the gadget's views are not in the widget", steps);
        // The freshly made gadget's step caption is the digit 0 followed by the steps string
        // resource.
        assertEquals("0" + context.getString(R.string.steps), steps.getText().toString());
        assertEquals(context.getString(R.string.pedometer_best_step),
                ((TextView) segment.findViewById(R.id.widget_base_text3)).getText().toString());
    }
}
