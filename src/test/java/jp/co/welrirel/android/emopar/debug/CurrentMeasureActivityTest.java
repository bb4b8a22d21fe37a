/*
 * Tests the location measurement of CurrentMeasureActivity. The app's service is made unbindable
 * and fine location is granted. The test first enters a non-numeric seconds value and expects an
 * alert. It then enters 0 so that the start button schedules an alarm, fires that alarm if it is
 * still pending, and feeds a GPS fix through the LocationManager shadow. alertText reads the
 * message of the most recent AlertDialog, so each check sees whichever dialog the activity showed
 * last.
 */
package jp.co.welrirel.android.emopar.debug;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.service.EmoparService;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The location test measures on the alarm it set and shows the fix that GPS reports. */
@RunWith(RobolectricTestRunner.class)
public class CurrentMeasureActivityTest {

    @Test
    public void measuresTheGpsFixWhenTheAlarmFires() {
        Application app = RuntimeEnvironment.getApplication();
        // Bound without BIND_AUTO_CREATE: Android connects only to a running service, and none runs.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, EmoparService.class));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CurrentMeasureActivity activity = Robolectric.buildActivity(CurrentMeasureActivity.class).setup().get();

        ((EditText) activity.findViewById(R.id.seconds)).setText("x");
        activity.findViewById(R.id.start_location).performClick();
        // "x" does not parse as a number, so the click must show the validation alert instead of
        // scheduling anything.
        assertTrue(alertText().contains("秒数は数字で指定してね"));

        ((EditText) activity.findViewById(R.id.seconds)).setText("0");
        // With 0 seconds the alarm is due immediately.
        activity.findViewById(R.id.start_location).performClick();
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        // The alarm is due at once; under load the clock may already have passed and fired it.
        if (shadowOf(alarms).peekNextScheduledAlarm() != null) {
            shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        }
        // Runs whatever the alarm's delivery posted to the main thread, so the measurement is
        // under way before the fix arrives.
        shadowOf(Looper.getMainLooper()).idle();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.68);
        fix.setLongitude(139.76);
        // simulateLocation records the fix as the GPS provider's location and passes it to the
        // registered listeners.
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // The alert is expected to show the fix as (35.68, 139.76); the current alert text is the
        // failure message.
        assertTrue(alertText(), alertText().contains("緯度経度 : (35.68, 139.76)"));
    }

    /**
     * Throws NullPointerException if no alert has been shown yet, since getLatestAlertDialog then
     * returns null.
     */
    private static String alertText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
