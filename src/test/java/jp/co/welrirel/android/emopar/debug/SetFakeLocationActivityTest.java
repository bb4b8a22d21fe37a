/*
 * Tests SetFakeLocationActivity against FakeDebugApp, an in-process Binder implementing
 * IFakeLocService. The test registers a resolve entry and a bind mapping for the debug package's
 * intent, so the activity's bind connects to that Binder. Toggling mock mode with simulating false
 * must raise the error dialog and leave the toggle off; with simulating true the chosen position
 * must come back as the last known GPS location and be saved in the FakeLocationSettings
 * preferences. It then checks the options menu titles and what selecting the get-off item does
 * over the next five seconds.
 */
package jp.co.welrirel.android.emopar.debug;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.view.Menu;
import android.widget.ToggleButton;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.service.EmoparService;
import jp.co.welrirel.android.emopardebug.IFakeLocService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The fake location screen hands its position to the debug app, which mocks GPS with it. */
@RunWith(RobolectricTestRunner.class)
public class SetFakeLocationActivityTest {

    /** The debug app's service: it mocks GPS through Robolectric's location shadow. */
    static class FakeDebugApp extends Binder implements IFakeLocService {
        /**
         * What isSimulating reports; the test flips it between the two toggle attempts to choose
         * which branch the activity takes.
         */
        boolean simulating;
        /**
         * Null means inactive: isActive tests it and stop clears it.
         */
        Location location;

        FakeDebugApp() {
            // Registers this object as the local implementation of the interface descriptor, so a
            // same-process asInterface lookup on this binder returns it directly instead of a
            // proxy.
            attachInterface(this, IFakeLocService.class.getName());
        }

        public boolean isActive() { return location != null; }
        public boolean isSimulating() { return simulating; }
        public void stop() { location = null; }
        public IBinder asBinder() { return this; }

        public void setLocation(Location fake) {
            location = fake;
            // The copy constructor keeps the stored location unchanged when only the copy's
            // provider is switched to GPS.
            Location gps = new Location(fake);
            gps.setProvider(LocationManager.GPS_PROVIDER);
            LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
            // Makes the position the GPS provider's last known location, which the test reads back
            // below.
            shadowOf(lm).simulateLocation(gps);
        }
    }

    @Test
    public void mocksTheChosenPositionThroughTheDebugApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, EmoparService.class));
        // The action is the interface's class name and the package is the debug app's; this intent
        // must equal the one the activity binds with for the resolve entry and bind mapping to
        // match.
        Intent action = new Intent(IFakeLocService.class.getName()).setPackage("jp.co.welrirel.android.emopardebug");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "jp.co.welrirel.android.emopardebug";
        info.serviceInfo.name = "FakeLocService";
        // Lets a package manager lookup for this intent find a service in the debug package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(action, info);
        FakeDebugApp debugApp = new FakeDebugApp();
        // A bind with this intent connects to debugApp under that component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(action,
                new ComponentName("jp.co.welrirel.android.emopardebug", "FakeLocService"), debugApp);

        SetFakeLocationActivity activity = Robolectric.buildActivity(SetFakeLocationActivity.class).setup().get();
        // Delivers the service connection to the activity before the toggle is used.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        ToggleButton toggle = activity.findViewById(R.id.mock_toggle);

        // Mock locations not allowed in the developer options: the screen says so.
        toggle.setChecked(true);
        // The refused toggle is turned back off.
        assertFalse(toggle.isChecked());
        assertEquals(app.getString(R.string.err_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        debugApp.simulating = true;
        toggle.setChecked(true);
        Location gps = app.getSystemService(LocationManager.class).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // The expected coordinates and the 50 m accuracy are the values the activity passes to
        // setLocation, compared to within 1e-6 degrees.
        assertEquals(35.689521, gps.getLatitude(), 1e-6);
        assertEquals(139.691704, gps.getLongitude(), 1e-6);
        assertEquals(50f, gps.getAccuracy(), 0f);
        // The position is saved under the latitude key as well as sent.
        assertTrue(activity.getSharedPreferences("FakeLocationSettings", 0).contains("latitude"));

        // The menu names each debug action; the get-off one raises its interrupt after a delay.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Eight items; only items 0, 1 and 6 are checked by title.
        assertEquals(8, menu.size());
        assertEquals("勤務先へ移動", menu.getItem(0).getTitle().toString());
        assertEquals("自宅へ移動", menu.getItem(1).getTitle().toString());
        assertEquals("降車割り込み", menu.getItem(6).getTitle().toString());
        // Feature id 0 is Window.FEATURE_OPTIONS_PANEL, the path a tap in the options menu takes.
        activity.onMenuItemSelected(0, menu.getItem(6));
        assertEquals("5秒後に降車割り込みが上がります", ShadowToast.getTextOfLatestToast());
        // The service is not connected, so no interrupt is sent; the wake lock is let go all the same.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("エモパーに接続できません", ShadowToast.getTextOfLatestToast());
        // The latest wake lock is the one the delayed task used, and it must be released after the
        // failed send.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
