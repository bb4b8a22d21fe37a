/*
 * Sends the receiver's ADD_CHARACTER, ADD_SCENARIO and DEL_SCENARIO broadcasts to this app's own
 * package. It checks the outcome in the CharacterStore that CharacterRepositoryProvider returns.
 * Each check polls the store up to 50 times, 100 ms apart (about five seconds), before asserting,
 * since the store can change some time after the looper has delivered the broadcast. The character
 * helper builds a full ADD_CHARACTER intent in which only the id varies.
 */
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
 * A character delivered by broadcast is registered; one whose id names a path is refused. A
 * scenario delivered for it is stored, and a delete takes it out again.
 */
@RunWith(RobolectricTestRunner.class)
public class CharacterDataReceiverTest {

    @Test
    public void deliveredCharacterIsRegisteredAndAPathIdIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Both broadcasts are queued before the looper is idled, so a single idle delivers them in
        // the order sent.
        context.sendBroadcast(character("../evil"));
        context.sendBroadcast(character("guest"));
        ShadowLooper.idleMainLooper();

        CharacterStore store = CharacterRepositoryProvider.getInstance(context);
        // Stops as soon as "guest" is present. After 50 misses it falls through, and the assertion
        // below reports the failure.
        for (int i = 0; i < 50 && !store.hasCharacter("guest"); i++) {
            Thread.sleep(100);
        }
        assertTrue(store.hasCharacter("guest"));
        // "../evil" would step out of a character's directory if used as a path, and it must not
        // be registered.
        assertFalse(store.hasCharacter("../evil"));
    }

    @Test
    public void aDeletedScenarioLeavesTheCharactersScenarios() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CharacterStore store = CharacterRepositoryProvider.getInstance(context);
        // The character is broadcast again here and waited for, so this test does not depend on
        // the other one having run first.
        context.sendBroadcast(character("guest"));
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 50 && !store.hasCharacter("guest"); i++) {
            Thread.sleep(100);
        }
        // The expected stored path is "character/" + charId + "/scenarios/" + name + ".xml". The
        // name "hello" comes from the scenario XML's name element, as the add intent has no other
        // name extra.
        String path = "character/guest/scenarios/hello.xml";
        context.sendBroadcast(new Intent("jp.co.welrirel.android.emopar.action.ADD_SCENARIO")
                .setPackage(context.getPackageName())
                .putExtra("charId", "guest")
                .putExtra("scenarioXML", "<scenario><name>hello</name></scenario>"));
        ShadowLooper.idleMainLooper();
        // Waits until the new scenario's path is listed for "guest".
        for (int i = 0; i < 50 && !store.getScenarios("guest").contains(path); i++) {
            Thread.sleep(100);
        }
        assertTrue(store.getScenarios("guest").contains(path));

        context.sendBroadcast(new Intent("jp.co.welrirel.android.emopar.action.DEL_SCENARIO")
                .setPackage(context.getPackageName())
                .putExtra("charId", "guest")
                .putExtra("scenarioName", "hello"));
        ShadowLooper.idleMainLooper();
        // The condition is inverted here: the loop waits while the path is still listed, and stops
        // once the delete has removed it.
        for (int i = 0; i < 50 && store.getScenarios("guest").contains(path); i++) {
            Thread.sleep(100);
        }
        assertFalse(store.getScenarios("guest").contains(path));
    }

    /**
     * Builds an ADD_CHARACTER intent addressed to this app's package with every extra filled:
     * Japanese and English names, a sound-effect name with three bytes, a TTS package, speed and
     * pitch of 100, and effect "none". Only charId varies between calls.
     */
    private static Intent character(String charId) {
        return new Intent("jp.co.welrirel.android.emopar.action.ADD_CHARACTER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("charId", charId)
                .putExtra("nameJa", "ゲスト")
                .putExtra("nameEng", "Guest")
                .putExtra("preSEName", "hello.ogg")
                .putExtra("preSE", new byte[] {1, 2, 3})
                .putExtra("ttsPackage", "jp.example.tts")
                .putExtra("ttsSpeed", 100)
                .putExtra("ttsPitch", 100)
                .putExtra("effect", "none");
    }
}
