/*
 * Captures each extra-views row KeyguardV3GadgetViewer hands to the keyguard facade and inflates
 * it to check the two buttons. The first row, from a level change, must have both labels grey and
 * no click listener on the detail button. The second row, after a gadget with a tap intent is
 * shown, must have a live detail button while the settings label stays grey.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.keyguard;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.keyguard.KeyguardGadgetFacade;
import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.GadgetContents;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.GadgetViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * On a keyguard of version 3 each gadget slot gets a row of two buttons: a new slot, with no
 * intents, has both greyed out; a shown gadget's tap intent makes the detail button live.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyguardV3GadgetViewerTest {

    @Test
    public void buttonRowFollowsTheGadgetsIntents() {
        Context context = RuntimeEnvironment.getApplication();
        List<RemoteViews> rows = new ArrayList<>();
        // The facade is overridden to record the extraViews of every update in call order, so
        // rows.get(0) and rows.get(1) are the first and second updates.
        KeyguardGadgetFacade keyguard = new KeyguardGadgetFacade(context) {
            @Override
            public void updateGadgetWithExtraViews(String gadgetName, RemoteViews updates, PendingIntent onClickIntent,
                                                   boolean unlockOnTap, PendingIntent lockDismissIntent, RemoteViews extraViews) {
                rows.add(extraViews);
            }
        };
        KeyguardV3GadgetViewer viewer = new KeyguardV3GadgetViewer(context, keyguard);
        // The grey is read from the color resource, so a change of that color does not break the
        // comparisons.
        int grey = context.getColor(R.color.keyguard_gadget_button_text_disabled);

        viewer.onLevelChanged(1, false);
        View row = rows.get(0).apply(context, null);
        assertEquals(grey, ((TextView) row.findViewById(R.id.keyguard_button_detail_text)).getCurrentTextColor());
        assertEquals(grey, ((TextView) row.findViewById(R.id.keyguard_button_settings_text)).getCurrentTextColor());
        // A detail button without a click listener confirms that the grey label is matched by a
        // disabled action.
        assertFalse(row.findViewById(R.id.keyguard_button_detail).hasOnClickListeners());

        PendingIntent tap = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        // Apart from the tap intent, the contents carry null views, null intents and empty
        // strings.
        viewer.onShowGadget(0, new GadgetContents(null, tap, null, null, null, "", "", ""),
                GadgetViewer.ShowReason.SPEAK, null);
        // The second captured row is the update sent for the shown gadget.
        row = rows.get(1).apply(context, null);
        assertNotEquals(grey, ((TextView) row.findViewById(R.id.keyguard_button_detail_text)).getCurrentTextColor());
        assertTrue(row.findViewById(R.id.keyguard_button_detail).hasOnClickListeners());
        // The settings label stays grey because no intent for it was given in the contents.
        assertEquals(grey, ((TextView) row.findViewById(R.id.keyguard_button_settings_text)).getCurrentTextColor());
    }
}
