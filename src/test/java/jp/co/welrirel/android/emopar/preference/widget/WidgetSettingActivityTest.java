/*
 * Opens the widget settings screen and finds the text colour preference in the
 * PreferenceFragmentCompat hosted at android.R.id.content. It taps the preference, picks row 2 in
 * the list of the app's own AlertDialog, and then checks the shared preference and the
 * preference's int value.
 */
package jp.co.welrirel.android.emopar.preference.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetSettingActivityTest {

    /** The text colour opens the app's own choice dialog; the tapped row's position is stored. */
    @Test
    public void chosenTextColorRowIsStoredAsItsPosition() {
        Application app = RuntimeEnvironment.getApplication();
        WidgetSettingActivity activity = Robolectric.buildActivity(WidgetSettingActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        WidgetTextColorPreference color = fragment.findPreference("change_widget_color");
        // With nothing stored yet, the value starts at position 0.
        assertEquals(0, color.getIntValue());

        color.performClick();
        // The dialog is added through a posted fragment transaction, so the looper runs before the
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(WidgetSettingActivity.class.getSimpleName());
        ListView rows = ((AlertDialog) dialog.getDialog()).getListView();
        // The view, position and id are all 2; getChildAt(2) returns a row only when at least
        // three rows are laid out.
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();

        // The position is stored as the string "2", while getIntValue reports the int 2.
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(app).getString("change_widget_color", null));
        assertEquals(2, color.getIntValue());
    }
}
