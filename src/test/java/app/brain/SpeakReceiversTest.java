package app.brain;

import static app.brain.SpeechHost.engineReady;
import static app.brain.SpeechHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * SpeakActionController's receivers: FullScreenReceiver lets the full-screen gadget stand for the
 * lock screen, so a put-down speaks; ScreenStateReceiver stops the speech when the audio becomes
 * noisy (earphones pulled), before the second item.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakReceiversTest {

    private SpeechHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void fullScreenGadgetLetsThePutDownSpeakAndUnpluggingStopsIt() throws Exception {
        host = new SpeechHost().start();
        LocalBroadcastManager.getInstance(host.context).sendBroadcast(
                new Intent("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_START"));
        ShadowLooper.idleMainLooper();
        host.speechEngine.onNamedBundle("PutDown", new Bundle());

        TextToSpeech tts = engineReady();
        // Time passes for the start chime only: the engine's done report of the first item stays
        // queued on the main looper until the earphones are pulled.
        for (int i = 0; i < 300 && shadowOf(tts).getSpokenTextList().isEmpty(); i++) {
            ShadowSystemClock.advanceBy(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        host.context.sendBroadcast(new Intent("android.media.AUDIO_BECOMING_NOISY"));
        Thread.sleep(500);
        idleUntil(() -> false, 3000);
        assertEquals(Collections.singletonList("充電から50時間たったよ"), shadowOf(tts).getSpokenTextList());
        assertTrue(shadowOf(tts).isShutdown());
    }
}
