package jp.co.welrirel.android.emopar.preference;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import app.settings.PreferenceStore;

import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.emopar.deck2.DeckActivity2;
import jp.co.welrirel.android.emopar.startup.StartupTutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The launcher sends a new user to the tutorial; once the startup is done and emopar is on, the
 * splash gives way to the deck.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void newUserGoesToTheTutorialAndAStartedOneToTheDeck() {
        Context context = RuntimeEnvironment.getApplication();
        LauncherActivity first = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = Shadows.shadowOf(first).getNextStartedActivity();
        assertEquals(StartupTutorialActivity.class.getName(), next.getComponent().getClassName());

        new PreferenceStore(context).agreeToPolicy();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("preference_emopar_enable", true).commit();
        LauncherActivity started = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        next = Shadows.shadowOf(started).getNextStartedActivity();
        assertEquals(DeckActivity2.class.getName(), next.getComponent().getClassName());
    }
}
