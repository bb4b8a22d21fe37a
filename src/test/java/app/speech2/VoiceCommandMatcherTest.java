package app.speech2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.collector.CollectorHolder;
import app.collector.DataCollector;
import app.collector.ProviderRegistry;
import app.expr.ConditionEvaluator;
import app.memo.MemoData;
import settings.AppPreferences;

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

    /** A polite request to turn the air conditioner on is a device command, as the plain one is. */
    @Test
    public void politeOnRequestIsADeviceCommand() {
        assertTrue(VoiceCommandMatcher.isDeviceCommand("エアコンをオンにして"));
        assertTrue(VoiceCommandMatcher.isDeviceCommand("エアコンをオンにしてください"));
        assertTrue(VoiceCommandMatcher.isDeviceCommand("エアコンを運転してください"));
    }

    /**
     * A recognized memo that commands an appliance turns the scenario variable EmoMemoApplianceOff
     * on (the appliance control is off here), so its condition picks that branch; other speech
     * does not.
     */
    @Test
    public void recognizedApplianceCommandPicksTheApplianceBranch() throws Exception {
        // The brain registers the providers at its start.
        ProviderRegistry.registerAll(RuntimeEnvironment.getApplication());
        DataCollector collector = CollectorHolder.getInstance(RuntimeEnvironment.getApplication());
        AppPreferences.getInstance().putObject("MEMO_LISTEN_DATA", new MemoData("リビングのエアコンをつけて", new ArrayList<>(), "リビングのエアコンをつけて"));
        assertTrue(ConditionEvaluator.evaluate("${EmoMemoApplianceOff}", collector));

        collector.release();
        AppPreferences.getInstance().putObject("MEMO_LISTEN_DATA", new MemoData("明日は雨かな", new ArrayList<>(), "明日は雨かな"));
        assertFalse(ConditionEvaluator.evaluate("${EmoMemoApplianceOff}", collector));
    }
}
