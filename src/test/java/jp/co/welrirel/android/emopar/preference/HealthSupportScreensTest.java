/*
 * Walks the health support screens one activity at a time under Robolectric, reading each route
 * from the next started activity the shadow records rather than from real navigation. The settings
 * activity forwards a new user to the startup guidance and finishes; with a pedometer package
 * installed and the initial setup marked skipped, it shows its preference list instead. The meter
 * description screen forwards to the meter settings once the policy, emopar and health support
 * flags are all on. The other tests cover the pairing timeout, rebuilding after recreate, the
 * upload login web page, and the body data page that turns health support on.
 */
package jp.co.welrirel.android.emopar.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.device.HealthSupportSettings;
import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.startup.StartupHealthSupportGuidanceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The health support screens: the settings, the meter's routing, pairing and upload login, and the body data page. */
@RunWith(RobolectricTestRunner.class)
public class HealthSupportScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the class name of the activity most recently started by the given one; if none was
     * started, the null intent makes this call throw, so a missing navigation fails the test.
     */
    private String nextScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void settingsGuideANewUserAndOnceSetUpSendTheSwitchToTheDescription() {
        SettingHealthSupportActivity first = Robolectric.buildActivity(SettingHealthSupportActivity.class).setup().get();
        // With no setup recorded yet, the settings screen finishes at once and hands over to the
        // guidance.
        assertTrue(first.isFinishing());
        assertEquals(StartupHealthSupportGuidanceActivity.class.getName(), nextScreen(first));

        // The pedometer app is installed and the initial setup was done.
        PackageInfo karadamate = new PackageInfo();
        karadamate.packageName = "jp.co.welrirel.android.karadamate";
        karadamate.applicationInfo = new ApplicationInfo();
        karadamate.applicationInfo.packageName = karadamate.packageName;
        karadamate.applicationInfo.nonLocalizedLabel = "カラダメイト";
        shadowOf(app.getPackageManager()).installPackage(karadamate);
        // Marks the initial setup as done; together with the installed package, this keeps the
        // settings screen open instead of redirecting as in the first half.
        HealthSupportSettings.setSkipInitialization(app, true);
        SettingHealthSupportActivity activity = Robolectric.buildActivity(SettingHealthSupportActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.preference_healthsupport_title), activity.getTitle().toString());
        PreferenceFragmentCompat list = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The summary takes the installed package's label as its format argument, so it relies on
        // nonLocalizedLabel being set above.
        assertEquals(app.getString(R.string.preference_healthsupport_start_physicallog_summary, "カラダメイト"),
                list.findPreference("preference_healthsupport_start_physicallog").getSummary().toString());
        // Turning the switch on is refused here; the change is routed to the description screen
        // instead, opened with the single-window extra set to 1.
        assertFalse(list.findPreference("preference_healthsupport_enable").callChangeListener(true));
        Intent description = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingHealthSupportDescriptionActivity.class.getName(), description.getComponent().getClassName());
        assertEquals(1, description.getIntExtra("EXTRA_KEY_SINGLE_WINDOW", 0));
    }

    @Test
    public void meterEntryOpensTheMeterSettingsOnceEverythingIsOn() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("preference_acceptable_policy_agreement", true)
                .putBoolean("preference_emopar_enable", true)
                .putBoolean("preference_healthsupport_enable", true).apply();
        // With all three flags set, the description screen finishes immediately and opens the
        // meter settings.
        Activity activity = Robolectric.buildActivity(SettingHealthSupportBodyCompositionMeterDescriptionAcitivty.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(SettingHealthSupportBodyCompositionMeterActivity.class.getName(), nextScreen(activity));
    }

    @Test
    public void meterPairingGivesUpAfterTenSecondsWithoutTheMeter() {
        Activity activity = Robolectric.buildActivity(SettingHealthSupportBodyCompositionMeterSetupActivity.class).setup().get();
        assertEquals(app.getString(R.string.healthcare_setup_title), activity.getTitle().toString());
        activity.findViewById(R.id.ble_pair_button).performClick();
        // Nine seconds of main-looper time is short of the timeout, so the screen is still open;
        // the next second reaches ten, and then the timeout toast shows and the screen finishes.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.healthcare_setup_timeout), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void meterSetupSurvivesARotation() {
        // recreate() destroys and rebuilds the activity as a rotation would, and the title must
        // survive the rebuild.
        Activity activity = Robolectric.buildActivity(SettingHealthSupportBodyCompositionMeterSetupActivity.class)
                .setup().recreate().get();
        assertEquals(app.getString(R.string.healthcare_setup_title), activity.getTitle().toString());
    }

    @Test
    public void uploadLoginOpensTheAuthorizationPageAndADenialReturnsToTheMeter() {
        Activity activity = Robolectric.buildActivity(SettingHealthSupportCysaTixOAuthActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.healthsupport_oauth_webview);
        // The expected URL is built from resource strings: the auth URL, then the client id, the
        // redirect URI, a fixed scope and response type code, so changing any of those resources
        // changes the page loaded.
        assertEquals(app.getString(R.string.cysatix_auth_url) + "?client_id=" + app.getString(R.string.cysatix_client_id)
                + "&redirect_uri=" + app.getString(R.string.cysatix_redirect_uri) + "&scope=set_innerscan&response_type=code",
                shadowOf(web).getLastLoadedUrl());

        // The web client consumes a redirect carrying error=access_denied (it returns true), and
        // in response it shows the failure toast, opens the meter settings and finishes.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://www.cysatix.jp/success.html?error=access_denied"));
        assertEquals(app.getString(R.string.healthcare_oauth_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(SettingHealthSupportBodyCompositionMeterActivity.class.getName(), nextScreen(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bodyDataPageEnablesNextOnceFilledAndTurnsHealthSupportOn() {
        Activity activity = Robolectric.buildActivity(SettingHealthSupportDescriptionActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Next stays disabled until all three inputs hold text; filling in height, weight and
        // target weight enables it.
        assertFalse(activity.findViewById(R.id.nextButton).isEnabled());
        ((EditText) activity.findViewById(R.id.heightInput)).setText("170");
        ((EditText) activity.findViewById(R.id.weightInput)).setText("65");
        ((EditText) activity.findViewById(R.id.targetWeightInput)).setText("60");
        assertTrue(activity.findViewById(R.id.nextButton).isEnabled());

        // The click stores health support as enabled and returns to the settings screen.
        activity.findViewById(R.id.nextButton).performClick();
        assertTrue(HealthSupportSettings.isHealthSupportEnabled(app));
        assertEquals(SettingHealthSupportActivity.class.getName(), nextScreen(activity));
        assertTrue(activity.isFinishing());
    }
}
