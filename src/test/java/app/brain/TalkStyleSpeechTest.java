package app.brain;

import static app.brain.SpeechHost.engineReady;
import static app.brain.SpeechHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;

import androidx.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import app.db.ErrorHistoryRepository;
import jp.co.welrirel.android.systemwrapper.EditionUtility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * A planner's own speak request on the lock screen, with no earphones: the basic settings' talk
 * style switch decides whether it is spoken (on a phone with the maker's talk style).
 */
@RunWith(RobolectricTestRunner.class)
public class TalkStyleSpeechTest {

    private SpeechHost host;

    @After
    public void stop() throws Exception {
        setEditionVersion(-1);
        host.stop();
    }

    // The maker's library gives the version; its stand-in here has none. -1 reads it again.
    private static void setEditionVersion(int version) throws Exception {
        Field field = EditionUtility.class.getDeclaredField("cachedVersion");
        field.setAccessible(true);
        field.setInt(null, version);
    }

    @Test
    public void theTalkStyleSwitchDecidesWhetherAPlannerSpeaksOnTheLockScreen() throws Exception {
        host = new SpeechHost().start();
        setEditionVersion(1);
        shadowOf(host.context.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.context);
        // The moon phase planner's category, as the planners' adapter hands on its speak request.
        String planner = "MoonPhase";

        prefs.edit().putBoolean("preference_speak_with_talk_style", false).commit();
        host.speechEngine.onStateChanged(planner, 1);
        idleUntil(() -> ErrorHistoryRepository.getRecentErrors(host.context).stream()
                .anyMatch(e -> e.contains("Reason: talk style off")), 15000);
        assertTrue(ErrorHistoryRepository.getRecentErrors(host.context).get(0).contains("Reason: talk style off"));

        // The next request after the 10 s interval, with the switch on.
        ShadowSystemClock.advanceBy(11, TimeUnit.SECONDS);
        prefs.edit().putBoolean("preference_speak_with_talk_style", true).commit();
        host.speechEngine.onStateChanged(planner, 1);
        TextToSpeech tts = engineReady();
        idleUntil(() -> !shadowOf(tts).getSpokenTextList().isEmpty(), 15000);
        assertEquals("充電から50時間たったよ", shadowOf(tts).getSpokenTextList().get(0));
    }
}
