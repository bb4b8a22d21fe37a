/*
 * Drives SolarTermDebugDialog as a fragment. It opens with the debug value shown as off. Picking
 * the third radio button and pressing OK must make SolarTermTable and SeasonalCalendar report the
 * same term. A second dialog is then closed with the negative button, which must leave no debug
 * term stored. The steps run in this order because the clearing check needs the term set by the
 * first dialog.
 */
package app.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.seasons.SeasonalCalendar;
import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.environment.db.contact.SolarTermTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The solar-term debug dialog sets the chosen term as today's and clears it again. */
@RunWith(RobolectricTestRunner.class)
public class SolarTermDebugDialogTest {

    @Test
    public void setsTheChosenTermAndClearsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new SolarTermDebugDialog().show(activity.getFragmentManager(), "solar");
        // show() commits the fragment transaction later on the main looper, so the looper is idled
        // before the dialog can be fetched.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(R.id.dialog_debug_solar_term_text);
        // Only the start of the text is compared: the label for the debug value followed by its
        // disabled state.
        assertTrue(text.getText().toString().startsWith("デバッグ設定値：無効"));

        ((RadioButton) dialog.findViewById(R.id.dialog_debug_solar_term_radio_3)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Both the table and the calendar are checked, so the chosen term has to reach each of
        // them.
        assertEquals("八十八夜", SolarTermTable.getCurrentSolarTerm().getName());
        assertEquals("八十八夜", SeasonalCalendar.getCurrent().getName());

        // A different tag keeps this second fragment apart from the first one.
        new SolarTermDebugDialog().show(activity.getFragmentManager(), "solar2");
        ShadowLooper.idleMainLooper();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After the negative button, getDebugSolarTerm gives null, so the earlier setting is gone.
        assertNull(SolarTermTable.getDebugSolarTerm());
    }
}
