package jp.co.welrirel.android.emopar.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import app.db.HomesDao;
import jp.co.welrirel.android.emopar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The startup home page: it asks for location first, and refuses to save a home that was never picked. */
@RunWith(RobolectricTestRunner.class)
public class StartupHomeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void homePageAsksForLocationAndWillNotSaveAnUnpickedHome() {
        // The place providers trust a debuggable build; the release key is not at hand here.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Offline: the page shows its message instead of the map.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        StartupHomeFragmentActivity activity = Robolectric.buildActivity(StartupHomeFragmentActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("locationPermissionDialog"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_map_errmsg).getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.findViewById(R.id.buttonDecideStartupHome).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("alertDialogTag"));
        assertNull(HomesDao.getHomeRecord(app));
    }
}
