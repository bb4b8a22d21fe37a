package geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.device2.CatcherManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * While the vehicle catcher reports walking, the move trigger's repeating alarm (its AlarmRepeater)
 * asks the location catcher for a new fix; any other vehicle type stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceMoveTriggerTest {

    private static Bundle vehicle(String type) {
        Bundle bundle = new Bundle();
        bundle.putInt("BundleType", 3);
        bundle.putString("VehicleType", type);
        return bundle;
    }

    @Test
    public void walkingRepeatsTheLocationRequestUntilTheUserStops() {
        Application context = RuntimeEnvironment.getApplication();
        // The location stores trust a debuggable build; the release key is not here.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        List<Integer> requests = new ArrayList<>();
        // As LocationCatcher builds it: its callback asks for a fix of the given reason.
        GeofenceMoveTrigger trigger = new GeofenceMoveTrigger(context,
                (reason, triggerId, packageName) -> requests.add(reason), new CatcherManager(context), 9);
        trigger.setHandler(new Handler(Looper.getMainLooper()));
        AlarmManager alarms = context.getSystemService(AlarmManager.class);

        trigger.onNamedBundle("Vehicle", vehicle("WALK"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // No home, office or speakable place is set: the long interval.
        assertEquals(150000L, alarm.getIntervalMs());
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1), requests);

        trigger.onNamedBundle("Vehicle", vehicle("STOP"));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void stoppingTheTriggerWhileWalkingCancelsTheAlarm() {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        GeofenceMoveTrigger trigger = new GeofenceMoveTrigger(context,
                (reason, triggerId, packageName) -> { }, new CatcherManager(context), 9);
        trigger.setHandler(new Handler(Looper.getMainLooper()));
        AlarmManager alarms = context.getSystemService(AlarmManager.class);

        trigger.onNamedBundle("Vehicle", vehicle("WALK"));
        trigger.onStop();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }
}
