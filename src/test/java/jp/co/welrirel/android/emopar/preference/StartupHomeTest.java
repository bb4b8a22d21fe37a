/*
 * Builds StartupHomeFragmentActivity offline with a debuggable package and checks how the page
 * reacts to the location permission and the location mode. The first test expects the permission
 * dialog and the offline message after setup. It then grants permission and presses decide with no
 * home picked, expecting an alert and no stored home record. The second test grants permission up
 * front and turns location off through Settings.Secure, then expects the dialog's OK button to
 * switch it back on.
 */
package jp.co.welrirel.android.emopar.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import app.db.HomesDao;
import jp.co.welrirel.android.emopar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The startup home page: it asks for location first, and refuses to save a home that was never picked. */
@RunWith(RobolectricTestRunner.class)
public class StartupHomeTest {
    /**
     * Shared by both tests for the package manager, connectivity and settings shadows.
     */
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
        // Permission has not been granted yet, so the permission dialog fragment must be present
        // after setup.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("locationPermissionDialog"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_map_errmsg).getVisibility());

        // Permission is granted only after the dialog check, so the click below runs with
        // permission but with no home picked.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.findViewById(R.id.buttonDecideStartupHome).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("alertDialogTag"));
        // A null record means nothing was saved; the alert is shown in place of the save.
        assertNull(HomesDao.getHomeRecord(app));
    }

    @Test
    public void locationOffIsTurnedOnFromTheDialog() {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Mode 0 means location is off. With permission already granted, the page is expected to
        // ask to turn location on.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, 0);
        Robolectric.buildActivity(StartupHomeFragmentActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // This dialog is a plain AlertDialog rather than a tagged fragment, so it is read from the
        // shadow's latest dialog.
        Button ok = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("OK", ok.getText().toString());
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After OK, the stored mode must be 3, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY. The
        // default of 0 would make a missing value fail.
        assertEquals(3, Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, 0));
    }
}
