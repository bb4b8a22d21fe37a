package jp.co.welrirel.android.emopar.planner.visitcount;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.SpeechPriority;
import jp.co.welrirel.android.emopar.planner.PlannerStarter;
import jp.co.welrirel.android.environment.db.data.LandmarkData;
import landmark.LandmarkRecord;
import settings.AppPreferences;

/**
 * The visit counter, started from the brain's planner list, keeps the visit that the visit-count
 * catcher reports for its gadget and asks to speak; a visit to a station that is no hundredth is
 * not told.
 */
@RunWith(RobolectricTestRunner.class)
public class VisitCounterPlannerTest {

    @Test
    public void visitToALandmarkIsKeptForItsGadget() {
        PlannerStarter starter = new PlannerStarter();
        VisitCounterPlanner planner = starter.startListed(VisitCounterPlanner.class);
        Location here = new Location("gps");
        here.setLatitude(35.6895);
        here.setLongitude(139.6917);
        long now = System.currentTimeMillis();
        planner.onLandmarkVisit(new LandmarkData("喫茶店", "きっさてん", here, 0, "10", "1001", "spot-1",
                LandmarkData.LandmakDataType.IPC_SPOT), 5, now - 3_600_000L, now);
        assertEquals(SpeechPriority.MIDDLE, planner.getPriority());
        assertEquals("spot-1", ((LandmarkRecord) AppPreferences.getInstance().get("VisitCounterDataKey")).getLandmark().getLandmarkId());

        planner.onLandmarkVisit(new LandmarkData("駅", "えき", here, 0, "1", "1", "station-1",
                LandmarkData.LandmakDataType.STATION), 5, now - 3_600_000L, now);
        assertEquals(SpeechPriority.INVISIBLE, planner.getPriority());
        starter.manager.destroy();
    }
}
