/*
 * Checks that an outside app's trigger speaks the scenario it names and that an unknown name
 * speaks nothing, on a host that SpeechHost has set up.
 */
package app.brain;

import static app.brain.SpeechHost.engineReady;
import static app.brain.SpeechHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import app.device2.LorroDorManager;

/**
 * An outside app's trigger speaks the scenario it names, through the trigger's list creator; one
 * that names no scenario speaks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalTriggerSpeechTest {

    private SpeechHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void externalTriggerSpeaksTheScenarioItNames() throws Exception {
        host = new SpeechHost().start();
        LorroDorManager environment = LorroDorManager.getInstance(host.context);
        // Waits until the external trigger catcher is active, or the broadcasts below would find
        // no receiver.
        idleUntil(() -> String.join("", environment.getStringArray("DebugActiveCatchers")).contains("ExternalTrigger"), 15000);
        // A trigger naming no scenario of the character finds no topic: nothing is spoken.
        LocalBroadcastManager.getInstance(host.context).sendBroadcast(
                new Intent("jp.co.welrirel.android.environment.action.SEND_EXTERNAL_TRIGGER").putExtra("EXTRA_EVENTID", "NoSuchScenario"));
        // The condition never holds, so the looper simply runs for 1.5 seconds before the check.
        idleUntil(() -> false, 1500);
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

        LocalBroadcastManager.getInstance(host.context).sendBroadcast(
                new Intent("jp.co.welrirel.android.environment.action.SEND_EXTERNAL_TRIGGER").putExtra("EXTRA_EVENTID", "MoonPhase"));
        ShadowLooper.idleMainLooper();

        // engineReady waits for the engine and reports it initialised, so the queued speech can go
        // on.
        TextToSpeech tts = engineReady();
        idleUntil(() -> !shadowOf(tts).getSpokenTextList().isEmpty(), 15000);
        // The host stored the last charge as finishing 50 hours 5 minutes ago, so LastChargeHour
        // is 50, which meets "ge 48" and picks the first selection.
        assertEquals("充電から50時間たったよ", shadowOf(tts).getSpokenTextList().get(0));
    }
}
