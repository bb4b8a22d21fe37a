package jp.co.welrirel.android.emopar.planner.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;

import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.db.LocationHelper;
import app.model.SpeechPriority;
import jp.co.welrirel.android.emopar.planner.PlannerStarter;
import jp.co.welrirel.android.environment.db.data.VehicleAction;
import settings.AppPreferences;

/**
 * Getting off the car away from home saves the parking spot and starts the guidance with a
 * 30-minute alarm; each time it rings the planner offers the way back to the car again. A stray
 * alarm broadcast with no alarm pending changes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkingNavigationPlannerTest {

    private static final String ALARM = "intent.action.gripsupporter.parkingNavigation.alarm";

    @Test
    public void halfHourAfterParkingOffersTheWayBack() throws Exception {
        PlannerStarter starter = new PlannerStarter();
        long now = System.currentTimeMillis();
        LocationHelper.insertLocation(starter.context, 35.0, 135.0, 10f, "gps", now, new LinkedHashMap());
        ParkingNavigationPlanner planner = starter.start(ParkingNavigationPlanner.class);
        // a stray alarm broadcast before any parking restarts nothing
        starter.context.sendBroadcast(new Intent(ALARM));
        ShadowLooper.idleMainLooper();
        assertNull(starter.alarm(ALARM));
        assertEquals(SpeechPriority.INVISIBLE, planner.getPriority());
        Location parking = new Location("gps");
        parking.setLatitude(35.0);
        parking.setLongitude(135.0);

        planner.onVehicleAction(VehicleAction.GETOFF_CAR, parking, now, 0, null);
        assertNotNull(AppPreferences.getInstance().get("ParkingNavigationDataKey"));
        assertEquals(SpeechPriority.BACKGROUND, planner.getPriority());
        assertEquals(SystemClock.elapsedRealtime() + 1_800_000L, starter.alarm(ALARM).getTriggerAtMs());

        starter.fire(ALARM);
        assertEquals(SpeechPriority.MIDDLE, planner.getPriority());

        // spoken, it waits in the background until the next half hour rings
        planner.onMessage(null);
        assertEquals(SpeechPriority.BACKGROUND, planner.getPriority());
        starter.fire(ALARM);
        assertEquals(SpeechPriority.MIDDLE, planner.getPriority());
        starter.manager.destroy();
    }
}
