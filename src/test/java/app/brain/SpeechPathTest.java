package app.brain;

import static app.brain.SpeechHost.engineReady;
import static app.brain.SpeechHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.CommentData;

/**
 * A planner's topic is spoken when the phone is put down at home with the lock screen up: the
 * scenario's text takes the collector's value from the shared data provider, the selection whose
 * condition holds is spoken through TTS and the emotion card shows its bubble.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechPathTest {

    private SpeechHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void plannerTopicIsSpokenOnPutDownAtHomeOnTheLockScreen() throws Exception {
        host = new SpeechHost().start();
        shadowOf(host.context.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // The put-down catcher's event.
        host.speechEngine.onNamedBundle("PutDown", new Bundle());

        TextToSpeech tts = engineReady();
        idleUntil(() -> shadowOf(tts).getSpokenTextList().size() >= 2 && CommentData.getInstance().getCommentText() != null, 15000);
        assertEquals("充電から50時間たったよ", shadowOf(tts).getSpokenTextList().get(0));
        assertEquals("そろそろ充電してね", shadowOf(tts).getSpokenTextList().get(1));
        assertEquals("充電して", CommentData.getInstance().getCommentText());
    }
}
