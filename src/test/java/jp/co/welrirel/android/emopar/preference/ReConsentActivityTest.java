/*
 * Checks the reconsent screen. After registering the planner consents, which leaves some unagreed,
 * and granting every cached runtime permission, the test builds the activity with window focus and
 * checks its description text. Asking the stepper to go on then agrees to all consents, enables
 * emopar and starts the launcher.
 */
package jp.co.welrirel.android.emopar.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import app.brain.config.PlannerSettings;
import app.consent.ConsentPreferenceManager;
import app.device.RuntimePermissions;
import app.settings.PreferenceStore;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.util.app.MobileStepper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The reconsent screen shows its description; Next with every permission granted agrees all
 * outstanding consents, turns emopar on and returns to the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class ReConsentActivityTest {

    @Test
    public void nextAgreesTheConsentsAndReturnsToTheLauncher() {
        Context context = RuntimeEnvironment.getApplication();
        ConsentPreferenceManager consents = ConsentPreferenceManager.getInstance(context);
        consents.register(PlannerSettings.buildPlannerSettings(context));
        assertTrue(consents.hasNotAgreed());
        // Every cached permission is granted up front, so going on does not stop at a permission
        // request.
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(RuntimePermissions.getCachedPermissions(context));

        // windowFocusChanged(true) and the following idle let any focus-driven setup run before
        // the text is read.
        ReConsentActivity activity = Robolectric.buildActivity(ReConsentActivity.class).setup().windowFocusChanged(true).get();
        ShadowLooper.idleMainLooper();
        assertEquals(context.getString(R.string.permission_description_reconsent),
                ((TextView) activity.findViewById(R.id.setup_description)).getText().toString());

        ((MobileStepper) activity.findViewById(R.id.feed_stepper)).onBackRequested(true);
        // The stepper's request is handled through the main looper, so the agreements and the
        // launcher start only show up after this idle.
        ShadowLooper.idleMainLooper();

        assertFalse(consents.hasNotAgreed());
        assertTrue(new PreferenceStore(context).isEmoparEnabled());
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
    }
}
