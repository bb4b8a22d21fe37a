/*
 * Stores a nickname in default shared preferences, builds UpdateDescriptionActivity, and checks
 * the greeting, the IS_UPDATE_V10_1_5_READ flag and the close button. The flag is checked right
 * after setup, before any click, so opening the notice is what is expected to mark it as read.
 */
package jp.co.welrirel.android.emopar.preference.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import jp.co.welrirel.android.emopar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateDescriptionActivityTest {

    /** The update notice greets the user by nickname, remembers it was shown, and its button closes it. */
    @Test
    public void noticeGreetsByNicknameAndIsRememberedAsRead() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit rather than apply, so the nickname is written before the activity reads it during
        // setup.
        prefs.edit().putString("preference_your_nickname", "ハナコ").commit();
        UpdateDescriptionActivity activity = Robolectric.buildActivity(UpdateDescriptionActivity.class).setup().get();
        // The expected text is the formatted resource with the nickname as its argument.
        assertEquals(app.getString(R.string.description_app_info_title_normal, "ハナコ"),
                ((TextView) activity.findViewById(R.id.title_app_info)).getText().toString());
        assertTrue(prefs.getBoolean("IS_UPDATE_V10_1_5_READ", false));
        // The settings button is expected to finish the notice.
        activity.findViewById(R.id.button_gotosetting).performClick();
        assertTrue(activity.isFinishing());
    }
}
