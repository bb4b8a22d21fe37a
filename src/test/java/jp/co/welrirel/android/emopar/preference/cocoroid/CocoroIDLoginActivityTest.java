package jp.co.welrirel.android.emopar.preference.cocoroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import jp.co.welrirel.android.emopar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CocoroIDLoginActivityTest {

    /** Logged out, the login screen offers the login and its guide; with no browser the guide says so. */
    @Test
    public void loggedOutScreenOffersTheLoginAndTellsWhenNoBrowserOpensTheGuide() {
        Application app = RuntimeEnvironment.getApplication();
        // The providers trust a debuggable build; the release key is not at hand here.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // No browser with Custom Tabs on this device.
        shadowOf(app).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        shadowOf(app).checkActivities(true);
        CocoroIDLoginActivity activity = Robolectric.buildActivity(CocoroIDLoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.cocoroid_login_btn));

        activity.findViewById(R.id.cocoroid_login_guide_link).performClick();
        assertEquals(app.getString(R.string.message_no_web_browser), ShadowToast.getTextOfLatestToast());
    }
}
