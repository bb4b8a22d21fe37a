/*
 * Sets a date on the setting screen's DatePicker, presses save and reads the screen's private
 * shared preferences: the month must be stored one-based, the day as given, a rank between 0 and
 * 11, and the activity must finish.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.fortunetelling;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.DatePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.welrirel.android.emopar.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FortuneTellingSettingActivityTest {

    @Test
    public void savesTheBirthdayOneBasedAndFinishes() {
        FortuneTellingSettingActivity activity =
                Robolectric.buildActivity(FortuneTellingSettingActivity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences(
                "jp.co.welrirel.android.emopar.gripsuppoter.gadget.fortunetelling", Context.MODE_PRIVATE);
        DatePicker picker = activity.findViewById(R.id.datepicker);
        // DatePicker months are zero-based, so 3 is April, which is stored as 4.
        picker.updateDate(1990, 3, 17);
        activity.findViewById(R.id.saveButton).performClick();

        assertEquals(4, prefs.getInt("month", 0));
        assertEquals(17, prefs.getInt("day", 0));
        // Only the range 0 to 11 is checked, so the rank's exact value is left open.
        assertTrue(prefs.getInt("rank", -1) >= 0 && prefs.getInt("rank", -1) < 12);
        assertTrue(activity.isFinishing());
    }
}
