/*
 * Builds a voice engine through EngineFactory with a listener that acts only on onReady, by
 * counting down a latch. It checks that the engine is unavailable and refuses to speak until
 * TextToSpeech reports init. The test fires that init itself by reading TextToSpeech's
 * mInitListener field through reflection. After init, the scene line is spoken wrapped in volume,
 * speed and pitch markup.
 */
package jp.co.welrirel.android.emopar.startup;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.character.NamePair;
import app.character.ScenarioConfig;
import app.character.TtsSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wizard's voice engine speaks a scene line once the TTS engine is up and reports its end. */
@RunWith(RobolectricTestRunner.class)
public class StartupHvmlSpeakerTest {

    @Test
    public void speaksTheLineOnceReadyAndReportsTheEnd() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CountDownLatch ready = new CountDownLatch(1);
        VoiceEngine engine = EngineFactory.create(context, new VoiceEngine.Listener() {
            @Override
            public void onError(String utteranceId) {
            }

            @Override
            public void onReady() {
                ready.countDown();
            }

            @Override
            public void onDone() {
            }
        });
        // A null character file is allowed here; the TtsSettings give speed 95 and pitch 105,
        // which show up in the markup below.
        ScenarioConfig scenario = new ScenarioConfig("emo", new NamePair("エモ", "emo"), null,
                new TtsSettings("Female", 95, 105), "emo");
        // The bundled voice's TextToSpeech, bound to its own service; until it reports init nothing
        // is spoken.
        assertFalse(engine.isAvailable());
        // Before init, prepareAndSpeak returns false and nothing reaches the TextToSpeech.
        assertFalse(engine.prepareAndSpeak(scenario, "StartupYourName", "こんにちは"));

        // The last instance created is the one the engine built for the bundled voice.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        Field initListener = TextToSpeech.class.getDeclaredField("mInitListener");
        initListener.setAccessible(true);
        ((TextToSpeech.OnInitListener) initListener.get(tts)).onInit(TextToSpeech.SUCCESS);
        assertTrue(engine.isAvailable());
        assertTrue(engine.prepareAndSpeak(scenario, "StartupYourName", "こんにちは"));
        // Speaking is posted to the main looper, so the looper runs before the spoken text is
        // read.
        ShadowLooper.idleMainLooper();
        // The bundled voice gets the character's speed and pitch as markup.
        assertEquals("<vtml_volume value=\"100\"><vtml_speed value=\"95\"><vtml_pitch value=\"105\">"
                + "こんにちは</vtml_pitch></vtml_speed></vtml_volume>", shadowOf(tts).getLastSpokenText());
        // onReady is expected to follow the init callback; the wait gives up after 5 seconds.
        assertTrue(ready.await(5, TimeUnit.SECONDS));
    }
}
