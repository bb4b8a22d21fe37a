/*
 * Checks that SettingShortCutActivity, started with ACTION_CREATE_SHORTCUT, finishes at once with
 * RESULT_OK and a result intent whose extras give the shortcut name and an intent aimed at
 * EmoparSettingActivity.
 */
package jp.co.welrirel.android.emopar.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingShortCutActivityTest {

    /** A launcher asking for a shortcut gets one named for the settings that opens the settings top. */
    @Test
    public void returnsAShortcutToTheSettings() {
        SettingShortCutActivity activity = Robolectric.buildActivity(SettingShortCutActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("設定", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The shortcut's target is itself an intent stored as a parcelable extra, so its component
        // is checked after unpacking it.
        Intent target = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(EmoparSettingActivity.class.getName(), target.getComponent().getClassName());
    }
}
