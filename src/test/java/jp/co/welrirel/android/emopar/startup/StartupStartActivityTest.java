/*
 * Robolectric tests of the startup wizard. Each test builds StartupStartActivity, presses its Next
 * button and runs the main looper, then checks the pager page, the saved preferences, the latest
 * toast and the next started activity. The @Before step makes binds to EmoparService connect
 * inside this process. Tests that reach the providers first mark the package debuggable. Only the
 * full walkthrough installs the content with EmoparServiceTest.installContent; without it, the
 * name page's load fails and the wizard closes.
 */
package jp.co.welrirel.android.emopar.startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.widget.Button;
import android.widget.EditText;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import app.home.StartupProgressManager;
import app.settings.PreferenceStore;
import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroIDLoginActivity;
import jp.co.welrirel.android.emopar.service.EmoparService;
import jp.co.welrirel.android.emopar.service.EmoparServiceTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wizard holds the service back from powering on (pending restore) while it is open. */
@RunWith(RobolectricTestRunner.class)
public class StartupStartActivityTest {
    /**
     * The application context that the setup and every test use for preferences, strings and
     * package state.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so every wizard built below finds both bind targets already arranged.
     */
    @Before
    public void bindEmoparService() {
        // The gadget viewer is another app's service, not installed here.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(
                "jp.co.welrirel.android.emopa.overlayservice.gadgetviewer.GadgetViewerService");
        // The IBinder that a freshly created EmoparService returns from onBind becomes the answer
        // for any bindService to that component, so the wizard's connection completes inside the
        // test.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, EmoparService.class),
                Robolectric.buildService(EmoparService.class).create().get().onBind(new Intent()));
    }

    @Test
    public void marksThePendingRestoreWhileOpen() {
        // setup() drives the activity through create, start and resume before the flag is read.
        ActivityController<StartupStartActivity> wizard =
                Robolectric.buildActivity(StartupStartActivity.class).setup();
        // Runs the tasks posted during setup, so the pending-restore flag has been written before
        // the check.
        ShadowLooper.idleMainLooper();
        assertTrue(new PreferenceStore(app).isPendingRestore());

        // Destroying the wizard must clear the flag again; the store is re-read through a new
        // PreferenceStore rather than a cached instance.
        wizard.destroy();
        assertFalse(new PreferenceStore(app).isPendingRestore());
    }

    @Test
    public void aNewUserStepsThroughTheWizardToTheLogin() throws Exception {
        // The providers trust a debuggable build, the release key not being at hand (README "Start").
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Supplies the content that the name page loads; the last test shows the wizard closing
        // when this step is missing.
        EmoparServiceTest.installContent(app);
        StartupStartActivity wizard = Robolectric.buildActivity(StartupStartActivity.class)
                .setup().windowFocusChanged(true).get();
        ViewPager pager = wizard.findViewById(R.id.feed_view_pager);
        Button next = wizard.findViewById(R.id.mobile_stepper_next);
        // Pages count from 0, so two clicks reach index 2, the name page.
        next.performClick();
        next.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, pager.getCurrentItem());

        // The name page takes hiragana only: a name in other letters is refused with a word why.
        EditText name = wizard.findViewById(R.id.startup_name_edittext);
        // Latin letters fail the hiragana check: the pager stays on 2 and the toast is the
        // nickname-character alert.
        name.setText("taro");
        next.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(app.getString(R.string.startup_onboarding_your_nickname_alert_character), ShadowToast.getTextOfLatestToast());
        // This click passes the check and saves the nickname at once; the preference is read
        // without idling the looper.
        name.setText("たろう");
        next.performClick();
        assertEquals("たろう", PreferenceManager.getDefaultSharedPreferences(app).getString("preference_your_nickname", null));

        // The profile and home pages, then the last page marks the startup done.
        next.performClick();
        // From page 3 two more clicks reach page 5; reaching it is what makes
        // StartupProgressManager report the startup as finished.
        next.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(5, pager.getCurrentItem());
        assertTrue(StartupProgressManager.isFinished(app));
        // Next waits for the page's load; with no COCORO link the wizard ends at the login.
        for (int i = 0; i < 100 && shadowOf(wizard).peekNextStartedActivity() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            next.performClick();
        }
        assertEquals(CocoroIDLoginActivity.class.getName(),
                shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        // Opening the login also finishes the wizard.
        assertTrue(wizard.isFinishing());
    }

    /** Without the content the name page's load fails: the wizard says so and closes. */
    @Test
    public void closesWhenTheContentCanNotBePrepared() throws Exception {
        // Trusted build but no installContent, so the name page's content is absent.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        StartupStartActivity wizard = Robolectric.buildActivity(StartupStartActivity.class)
                .setup().windowFocusChanged(true).get();
        Button next = wizard.findViewById(R.id.mobile_stepper_next);
        // Two clicks reach the name page, whose load then fails.
        next.performClick();
        next.performClick();
        // Waits at most 100 rounds of 100 ms plus one looper second for the wizard to start
        // finishing.
        for (int i = 0; i < 100 && !wizard.isFinishing(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        // The latest toast must be the load-error text shown before closing.
        assertEquals(app.getString(R.string.startup_load_error), ShadowToast.getTextOfLatestToast());
        assertTrue(wizard.isFinishing());
    }
}
