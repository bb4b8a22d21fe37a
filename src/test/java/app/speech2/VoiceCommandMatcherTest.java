package app.speech2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceCommandMatcherTest {

    /** The air conditioner's delivery command counts only with the "NC" recognition engine. */
    @Test
    public void deliveryCommandNeedsRegionNC() {
        Context context = RuntimeEnvironment.getApplication();
        String command = "エアコンを送付にして";
        assertTrue(VoiceCommandMatcher.matchesDeviceCommand("エアコンをつけて", context));
        assertFalse(VoiceCommandMatcher.matchesDeviceCommand(command, context));

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("setting_current_voicerecog_engine", "NC").commit();
        assertTrue(VoiceCommandMatcher.matchesDeviceCommand(command, context));
    }
}
