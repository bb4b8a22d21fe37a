/*
 * Builds the widget's RemoteViews around a gadget with ViewsBuilder and inflates them into a
 * FrameLayout to check the arrow buttons. Each call passes a gadget count; the test expects a
 * visible next arrow for two gadgets and an invisible prev arrow for one. Without a gadget,
 * buildViews gives null.
 */
package widget;

import static org.junit.Assert.assertEquals;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The widget's navigation views around the gadget: arrows only with two gadgets or more. */
@RunWith(RobolectricTestRunner.class)
public class ViewsBuilderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void arrowsFollowTheGadgetCount() {
        RemoteViews gadget = new RemoteViews(context.getPackageName(), R.layout.view_loop_element);
        // FLAG_IMMUTABLE is set because newer Android versions require a PendingIntent to state
        // whether it can be changed.
        PendingIntent call = PendingIntent.getActivity(context, 0, new Intent("call"), PendingIntent.FLAG_IMMUTABLE);
        ViewsBuilder builder = new ViewsBuilder(context);
        ViewGroup parent = new FrameLayout(context);

        // apply inflates the RemoteViews with parent as the layout parent but doesn't attach them,
        // so each call can reuse parent.
        View two = builder.buildViews(gadget, null, call, 2).apply(context, parent);
        assertEquals(View.VISIBLE, two.findViewById(R.id.btn_gadget_next).getVisibility());
        // The container holds only the gadget view passed in.
        assertEquals(1, ((ViewGroup) two.findViewById(R.id.gadget_container)).getChildCount());

        View one = builder.buildViews(gadget, null, call, 1).apply(context, parent);
        // The expected value is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, one.findViewById(R.id.btn_gadget_prev).getVisibility());
        // With no gadget the builder is expected to build nothing and return null.
        assertEquals(null, builder.buildViews(null, null, call, 2));
    }
}
