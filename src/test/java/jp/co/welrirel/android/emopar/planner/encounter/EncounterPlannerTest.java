/*
 * Starts EncounterPlanner through PlannerStarter and calls its event methods directly (a home
 * landmark, a message, then a nearby location fix), checking the speech priority after each.
 */
package jp.co.welrirel.android.emopar.planner.encounter;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.SpeechPriority;
import jp.co.welrirel.android.emopar.planner.PlannerStarter;
import jp.co.welrirel.android.environment.db.data.LandmarkHomeData;

/**
 * A new unconfirmed home makes the planner speak once; after that, fixes near the home keep it
 * quiet.
 */
@RunWith(RobolectricTestRunner.class)
public class EncounterPlannerTest {

    @Test
    public void speaksOnceNearAnUnconfirmedHome() {
        PlannerStarter starter = new PlannerStarter();
        EncounterPlanner planner = starter.start(EncounterPlanner.class);
        long now = System.currentTimeMillis();
        // The home record sits at 35.0, 135.0 and is stamped with the current time.
        planner.onHomeLandmark(LandmarkHomeData.createFromDbData(35.0, 135.0, 1, now, 0));
        assertEquals(SpeechPriority.MIDDLE, planner.getPriority());

        planner.onMessage(null);
        assertEquals(SpeechPriority.INVISIBLE, planner.getPriority());
        Location near = new Location("gps");
        near.setLatitude(35.0002);
        near.setLongitude(135.0);
        // One minute later and 0.0002 degrees of latitude north, about 22 m from the home, so the
        // fix counts as near.
        planner.onTimedLocation(near, now + 60_000L);
        assertEquals(SpeechPriority.INVISIBLE, planner.getPriority());
        starter.manager.destroy();
    }
}
