/*
 * Drives two startup screens through their shared stepper Next button. The wizard test reads the
 * activity title on each page. It checks that Next stays disabled on the body data page until
 * height, weight and target weight are all entered, and that the Done press turns on both health
 * settings, starts the health settings screen and finishes. The last-page tests set location
 * through both the LocationManager shadow and the secure setting. They check that Next follows the
 * location state while the page is open, and again after a recreate.
 */
package jp.co.welrirel.android.emopar.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;

import app.device.HealthSupportSettings;
import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.preference.EmoparSettingActivity;
import jp.co.welrirel.android.emopar.preference.SettingHealthSupportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The health support wizard and the startup's last page: each steps through its pages to the screen it leads to. */
@RunWith(RobolectricTestRunner.class)
public class StartupHealthAndLastScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void healthSupportWizardStepsThroughItsPagesAndTurnsHealthSupportOn() {
        // Window focus is delivered after setup so the first page is fully shown before its title
        // is read.
        StartupHealthSupportGuidanceActivity activity = Robolectric
                .buildActivity(StartupHealthSupportGuidanceActivity.class).setup().windowFocusChanged(true).get();
        assertEquals(app.getString(R.string.health_support), activity.getTitle().toString());
        Button next = activity.findViewById(R.id.mobile_stepper_next);
        next.performClick();
        // The page change is posted, so the looper runs before the new title is compared.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.health_support_first_setup_title), activity.getTitle().toString());
        // The body data page holds Next until its fields are filled.
        assertFalse(next.isEnabled());
        ((EditText) activity.findViewById(R.id.heightInput)).setText("170");
        ((EditText) activity.findViewById(R.id.weightInput)).setText("65");
        ((EditText) activity.findViewById(R.id.targetWeightInput)).setText("60");
        // Values 170, 65 and 60 fill all three fields; with any field left empty, Next would stay
        // disabled.
        assertTrue(next.isEnabled());
        next.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.health_support_contents_description_title), activity.getTitle().toString());
        // On the final page the same button carries the stepper_done label.
        assertEquals(app.getString(R.string.stepper_done), next.getText().toString());

        // No idling is needed here: the settings writes and the next started activity can be read
        // right after the click.
        next.performClick();
        assertTrue(HealthSupportSettings.isHealthSupportEnabled(app));
        assertTrue(HealthSupportSettings.isSkipInitialization(app));
        assertEquals(SettingHealthSupportActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * Sets both the LocationManager shadow and LOCATION_MODE (HIGH_ACCURACY or OFF), so both read
     * back the same state.
     */
    private void setLocation(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                on ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF);
    }

    @Test
    public void lastPageNeedsLocationOnThenLeadsToTheSettingsTop() {
        // Location is turned off before the activity is built, so the page opens with Next
        // disabled.
        setLocation(false);
        StartupLastActivity activity = Robolectric.buildActivity(StartupLastActivity.class).setup().get();
        Button next = activity.findViewById(R.id.mobile_stepper_next);
        assertFalse(next.isEnabled());

        // Location turned on while the page is open (the mode change is broadcast): its watcher enables Next.
        setLocation(true);
        // Running the looper delivers the mode-change broadcast to the page's watcher.
        ShadowLooper.idleMainLooper();
        assertTrue(next.isEnabled());
        next.performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(EmoparSettingActivity.class.getName(), settings.getComponent().getClassName());
        // The settings screen is told, through the "from" extra, which screen started it.
        assertEquals("StartupLastActivity", settings.getStringExtra("from"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lastPageStillNeedsLocationAfterItIsRecreated() {
        setLocation(false);
        // The recreate right after setup means the new instance must register its own location
        // watcher.
        ActivityController<StartupLastActivity> controller =
                Robolectric.buildActivity(StartupLastActivity.class).setup().recreate();
        // controller.get() returns the recreated activity, not the first one.
        Button next = controller.get().findViewById(R.id.mobile_stepper_next);
        assertFalse(next.isEnabled());

        setLocation(true);
        ShadowLooper.idleMainLooper();
        assertTrue(next.isEnabled());
    }
}
