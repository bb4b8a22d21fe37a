/*
 * Drives the night-view planner through the shared PlannerStarter harness. A spot row is inserted
 * into the spots provider, and the planner is then started from the listed planners. Two get-off
 * events at the same place follow, one at noon and one at 21:00 today, and each is checked for
 * speech priority, stored data and scheduled alarm. Firing the alarm then undoes the 21:00 offer.
 */
package jp.co.welrirel.android.emopar.planner.nightview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.location.Location;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.SpeechPriority;
import jp.co.welrirel.android.emopar.planner.PlannerStarter;
import jp.co.welrirel.android.environment.db.contact.landmark.Spots;
import jp.co.welrirel.android.environment.db.data.VehicleAction;
import settings.AppPreferences;

/**
 * Getting off the car at night near a night-view spot offers the view and sets the 05:00 alarm,
 * which hides it again; getting off there by day offers nothing and sets no alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class NightViewPlannerTest {

    /**
     * Action the planner's alarm is looked up and fired by; the test reads a null from
     * starter.alarm as no alarm with this action being scheduled.
     */
    private static final String ALARM = "jp.co.welrirel.android.emopar.gripsupporter.planner.nightviewplanner.NightViewGadget.intent.action.alarm_ring";

    /**
     * Only hour and minute are set, so the seconds and milliseconds stay at the current values: at
     * 12:34:56.789 today(5) gives 05:00:56.789, which is why the trigger check below allows a
     * minute.
     */
    private static long today(int hour) {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, 0);
        return at.getTimeInMillis();
    }

    @Test
    public void nightViewAfterDarkHidesAtFive() throws Exception {
        PlannerStarter starter = new PlannerStarter();
        ContentValues spot = new ContentValues();
        spot.put("SPOTID", "nv1");
        spot.put("GENREID", "2280");
        spot.put("SUBGENREID", "228001");
        spot.put("SPOTNAME", "夜景の丘");
        spot.put("SPOTREADNAME", "やけいのおか");
        spot.put("PREFCODE", 13);
        spot.put("CITYCODE", 13101);
        spot.put("LATITUDE", 35.01);
        spot.put("LONGITUDE", 135.0);
        spot.put("SPOTAREA", 500);
        // Inserted before the planner starts, so the provider already holds the spot when the
        // get-off events arrive; its latitude is 0.01° (about 1.1 km) north of the get-off place.
        starter.context.getContentResolver().insert(Spots.getUri(starter.context), spot);
        NightViewPlanner planner = starter.startListed(NightViewPlanner.class);
        Location place = new Location("gps");
        place.setLatitude(35.0);
        place.setLongitude(135.0);

        // A noon get-off must change nothing: the planner stays invisible and no alarm is pending.
        planner.onVehicleAction(VehicleAction.GETOFF_CAR, place, today(12), 0, null);
        assertEquals(SpeechPriority.INVISIBLE, planner.getPriority());
        assertNull(starter.alarm(ALARM));

        // The same place at 21:00 raises the topic and stores the spot data under
        // NightViewDataKey.
        planner.onVehicleAction(VehicleAction.GETOFF_CAR, place, today(21), 0, null);
        assertEquals(SpeechPriority.LOW, planner.getPriority());
        assertNotNull(AppPreferences.getInstance().get("NightViewDataKey"));
        // The expected trigger is tomorrow's 05:00: today(5) plus 86,400,000 ms, one day, so a
        // get-off at 21:00 on day D expects D+1 05:00, give or take the 60,000 ms tolerance.
        assertEquals(today(5) + 86_400_000L, starter.alarm(ALARM).getTriggerAtMs(), 60_000L);

        // Ringing the alarm hides the topic again and removes the stored data, so both must be
        // gone afterwards.
        starter.fire(ALARM);
        assertEquals(SpeechPriority.INVISIBLE, planner.getPriority());
        assertNull(AppPreferences.getInstance().get("NightViewDataKey"));
        starter.manager.destroy();
    }
}
