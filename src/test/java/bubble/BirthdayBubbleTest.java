/*
 * Opens SettingProfileActivity with the intent of a not yet completed BirthdayBubble and drives
 * its date picker and button: a future date leaves the activity open and writes nothing to the
 * default shared preferences, while a past date finishes it and stores the date as epoch
 * milliseconds under preference_your_birthday.
 */
package bubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.widget.DatePicker;

import androidx.preference.PreferenceManager;

import java.util.Calendar;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.preference.SettingProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The deck's birthday bubble opens the profile screen, which saves a past birthday only. */
@RunWith(RobolectricTestRunner.class)
public class BirthdayBubbleTest {
    @Test
    public void theProfileScreenItOpensSavesAPastBirthdayOnly() {
        Application app = RuntimeEnvironment.getApplication();
        BirthdayBubble bubble = new BirthdayBubble(app);
        assertFalse(bubble.isCompleted());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        SettingProfileActivity activity =
                Robolectric.buildActivity(SettingProfileActivity.class, bubble.getIntent()).setup().get();
        DatePicker picker = activity.findViewById(R.id.emopahei_date_picker);
        // Months are zero-based: this is 1 January 2999, a future date.
        picker.updateDate(2999, 0, 1);
        activity.findViewById(R.id.next_or_finish_button).performClick();
        assertFalse(activity.isFinishing());
        assertFalse(prefs.contains("preference_your_birthday"));

        // Month 4 is May, so this is 10 May 1990, a past date.
        picker.updateDate(1990, 4, 10);
        activity.findViewById(R.id.next_or_finish_button).performClick();
        assertTrue(activity.isFinishing());
        Calendar saved = Calendar.getInstance();
        // Read back through a Calendar in the default time zone; the 0 is used only if the key is
        // missing.
        saved.setTimeInMillis(prefs.getLong("preference_your_birthday", 0));
        assertEquals(1990, saved.get(Calendar.YEAR));
        assertEquals(4, saved.get(Calendar.MONTH));
        assertEquals(10, saved.get(Calendar.DAY_OF_MONTH));
    }
}
