package jp.co.welrirel.android.emopar.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.character.CharacterFile;
import app.character.NamePair;
import app.character.ScenarioConfig;
import app.character.TtsSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The wizard's speaking service: after the character's pre-sound it speaks the lines in order and reports each end. */
@RunWith(RobolectricTestRunner.class)
public class StartupEmoparSpeakServiceTest {

    @Test
    public void speaksEachLineAfterThePreSoundAndReportsItsEnd() throws Exception {
        // The gadget viewer is another app's service, not installed here.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(
                "jp.co.welrirel.android.emopa.overlayservice.gadgetviewer.GadgetViewerService");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        StartupEmoparSpeakService service = Robolectric.buildService(StartupEmoparSpeakService.class).create().get();
        AtomicInteger done = new AtomicInteger();
        // No voice named: the bundled female voice speaks.
        ScenarioConfig character = new ScenarioConfig("emo", new NamePair("エモ", "emo"),
                new CharacterFile(null, new byte[] {1, 2, 3}), new TtsSettings(null, 100, 100), "emo");
        service.startSpeaking(character, new ArrayList<>(Arrays.asList("おはよう", "またね")), null, false,
                new VoiceEngine.Listener() {
                    @Override
                    public void onReady() {
                    }

                    @Override
                    public void onError(String errorMessage) {
                    }

                    @Override
                    public void onDone() {
                        done.incrementAndGet();
                    }
                });
        // The engine is set up on a worker thread; its TextToSpeech, bound to the bundled voice's
        // service, reports its start here.
        TextToSpeech tts = null;
        for (int i = 0; i < 50 && tts == null; i++) {
            Thread.sleep(20);
            tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        }
        assertNotNull(tts);
        Field initListener = TextToSpeech.class.getDeclaredField("mInitListener");
        initListener.setAccessible(true);
        ((TextToSpeech.OnInitListener) initListener.get(tts)).onInit(TextToSpeech.SUCCESS);

        // The pre-sound plays for 100 ms, then the first line, a pause and the second.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        for (int i = 0; i < 100 && done.get() < 2; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        List<String> spoken = shadowOf(tts).getSpokenTextList();
        assertEquals(2, spoken.size());
        assertTrue(spoken.get(0).contains("おはよう"));
        assertTrue(spoken.get(1).contains("またね"));
        assertEquals(2, done.get());
    }
}
