package speech;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player speaks a text through the TTS engine, without the markup the engine can't read. */
@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void speaksThePlainTextOnceTheEngineIsReady() throws Exception {
        SoundPlayer player = new SoundPlayer(context);
        assertFalse(player.speak("まだ"));

        Field wrapperField = SoundPlayer.class.getDeclaredField("ttsWrapper");
        wrapperField.setAccessible(true);
        TtsWrapper wrapper = (TtsWrapper) wrapperField.get(player);
        // A phone's own engine, not one of the bundled voices that read the markup.
        wrapper.init("com.example.tts");
        Field ttsField = TtsWrapper.class.getDeclaredField("tts");
        ttsField.setAccessible(true);
        ShadowTextToSpeech shadow = shadowOf((TextToSpeech) ttsField.get(wrapper));
        // Robolectric's TextToSpeech is the engine host here: it reports the engine ready.
        shadow.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(player.waitUntilReady(1000));

        assertTrue(player.speak("<vtml_pitch value=\"120\">おはよう</vtml_pitch>ございます"));
        assertEquals("おはようございます", shadow.getLastSpokenText());
        assertFalse(player.canSpeak(""));
    }
}
