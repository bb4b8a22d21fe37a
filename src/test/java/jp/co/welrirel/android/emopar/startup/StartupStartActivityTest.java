package jp.co.welrirel.android.emopar.startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.settings.PreferenceStore;
import jp.co.welrirel.android.emopar.service.EmoparService;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wizard holds the service back from powering on (pending restore) while it is open. */
@RunWith(RobolectricTestRunner.class)
public class StartupStartActivityTest {

    @Test
    public void marksThePendingRestoreWhileOpen() {
        Context app = RuntimeEnvironment.getApplication();
        // The gadget viewer is another app's service, not installed here.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(
                "jp.co.welrirel.android.emopa.overlayservice.gadgetviewer.GadgetViewerService");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, EmoparService.class),
                Robolectric.buildService(EmoparService.class).create().get().onBind(new Intent()));

        ActivityController<StartupStartActivity> wizard =
                Robolectric.buildActivity(StartupStartActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertTrue(new PreferenceStore(app).isPendingRestore());

        wizard.destroy();
        assertFalse(new PreferenceStore(app).isPendingRestore());
    }
}
