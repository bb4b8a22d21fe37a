/*
 * Checks where the launcher sends the user at each stage by building it under Robolectric and
 * reading the next started activity. The first test builds up state in a fixed order: agreeing to
 * the policy, registering planner consents that are not yet agreed, agreeing to them, enabling
 * emopar, and finally a ready SIM with a pending merge flag. Each step changes the target, so
 * reordering the steps changes what is expected. The second test forces the reported SDK level
 * below Android 12 and checks that a weather-area tap extra reaches the deck after the splash.
 */
package jp.co.welrirel.android.emopar.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import androidx.preference.PreferenceManager;

import android.telephony.TelephonyManager;

import app.brain.config.PlannerSettings;
import app.consent.ConsentPreferenceManager;
import app.settings.PreferenceStore;

import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.emopar.deck2.DeckActivity2;
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroIDLoginActivity;
import jp.co.welrirel.android.emopar.startup.StartupTutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The launcher sends a new user to the tutorial; once the startup is done, outstanding consents to
 * the reconsent screen, emopar off to its settings, emopar on to the deck (after the splash), and a
 * pending merge with a SIM to the COCORO ID login.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void newUserGoesToTheTutorialAndAStartedOneToConsentSettingsDeckOrMerge() {
        Context context = RuntimeEnvironment.getApplication();
        // With nothing agreed yet, an empty launch intent leads to the tutorial.
        assertEquals(StartupTutorialActivity.class.getName(), nextScreen(new Intent()));

        new PreferenceStore(context).agreeToPolicy();
        ConsentPreferenceManager consents = ConsentPreferenceManager.getInstance(context);
        // Registering the planner settings leaves consents outstanding, and these take precedence
        // over the emopar setting.
        consents.register(PlannerSettings.buildPlannerSettings(context));
        assertEquals(ReConsentActivity.class.getName(), nextScreen(new Intent()));

        consents.agreeAll();
        assertEquals(EmoparSettingActivity.class.getName(), nextScreen(new Intent()));

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("preference_emopar_enable", true).commit();
        // With emopar on, the launcher goes through the splash, so the deck start is only recorded
        // after a second of main-looper time; nextScreen reads too early for this case.
        LauncherActivity started = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = Shadows.shadowOf(started).getNextStartedActivity();
        assertEquals(DeckActivity2.class.getName(), next.getComponent().getClassName());

        Shadows.shadowOf(context.getSystemService(TelephonyManager.class))
                .setSimState(TelephonyManager.SIM_STATE_READY);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_key_start_merge", true).commit();
        assertEquals(CocoroIDLoginActivity.class.getName(), nextScreen(new Intent()));
    }

    @Test
    public void aWeatherAreaTapBeforeAndroid12KeepsItsMarkThroughTheSplashFade() {
        Context context = RuntimeEnvironment.getApplication();
        // The splash counts the days through a provider that trusts a debuggable build.
        Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        new PreferenceStore(context).agreeToPolicy();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("preference_emopar_enable", true).commit();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is overwritten through reflection to Android 11 (R) and restored in finally, so
        // the changed value does not outlast this test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            Intent tap = new Intent(context, LauncherActivity.class).putExtra("EXTRA_TAP_WEATHER_AREA", true);
            LauncherActivity started = Robolectric.buildActivity(LauncherActivity.class, tap).setup().get();
            // Two seconds of looper time cover the splash and its fade before the deck is started.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            Intent deck = Shadows.shadowOf(started).getNextStartedActivity();
            assertEquals(DeckActivity2.class.getName(), deck.getComponent().getClassName());
            assertTrue(deck.getBooleanExtra("EXTRA_TAP_WEATHER_AREA", false));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * setClass points the given intent at the launcher so any extras on it reach the activity; the
     * result is read right after setup, without idling the looper.
     */
    private static String nextScreen(Intent launch) {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class,
                launch.setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class)).setup().get();
        return Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
