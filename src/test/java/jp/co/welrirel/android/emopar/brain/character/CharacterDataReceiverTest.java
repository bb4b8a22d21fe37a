package jp.co.welrirel.android.emopar.brain.character;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * A character package's broadcast reaches CharacterDataReceiver through its manifest entry (no
 * code registers it): ADD_CHARACTER stores the character, a name with a path in it is refused, and
 * DEL_CHARACTER removes it again.
 */
@RunWith(RobolectricTestRunner.class)
public class CharacterDataReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void addAndDeleteBroadcastsReachTheStore() throws Exception {
        CharacterStore store = CharacterRepositoryProvider.getInstance(context);
        send(character("guest"));
        send(character("../guest2"));
        awaitHasCharacter(store, "guest", true);
        assertFalse(store.hasCharacter("../guest2"));

        send(new Intent("jp.co.welrirel.android.emopar.action.DEL_CHARACTER").putExtra("charId", "guest"));
        awaitHasCharacter(store, "guest", false);
    }

    private static Intent character(String charId) {
        return new Intent("jp.co.welrirel.android.emopar.action.ADD_CHARACTER")
                .putExtra("charId", charId).putExtra("nameJa", "ゲスト").putExtra("nameEng", "Guest")
                .putExtra("preSEName", "pre.ogg").putExtra("preSE", new byte[] {1, 2, 3})
                .putExtra("ttsPackage", "jp.example.tts").putExtra("ttsSpeed", 100)
                .putExtra("ttsPitch", 100).putExtra("effect", "none");
    }

    private void send(Intent intent) {
        context.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /** The receiver hands the work to its own thread. */
    private static void awaitHasCharacter(CharacterStore store, String id, boolean expected)
            throws InterruptedException {
        for (int i = 0; i < 100 && store.hasCharacter(id) != expected; i++) {
            Thread.sleep(50);
        }
        assertTrue(store.hasCharacter(id) == expected);
    }
}
