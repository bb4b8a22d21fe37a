package jp.co.welrirel.android.emopar.debug;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.co.welrirel.android.emopar.service.EmoparService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The backup menu and the defect report open only for a build signed with a trusted key. Even as a
 * debug build (which checks the debug keys), this build holds none, so both refuse and close.
 */
@RunWith(RobolectricTestRunner.class)
public class TrustedDebugScreensTest {

    @Before
    public void debugBuild() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, EmoparService.class));
    }

    @Test
    public void dataBackupMenuRefusesAnUntrustedBuild() {
        assertRefused(Robolectric.buildActivity(DataBackupActivity.class).setup().get());
    }

    @Test
    public void logUploadRefusesAnUntrustedBuild() {
        assertRefused(Robolectric.buildActivity(LogUploadActivity.class).setup().get());
    }

    private static void assertRefused(Activity activity) {
        assertEquals("Security check failed.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Nothing past the check ran: no service started, no list or form set up.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
