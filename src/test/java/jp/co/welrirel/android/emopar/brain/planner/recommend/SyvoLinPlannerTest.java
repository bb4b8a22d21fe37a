package jp.co.welrirel.android.emopar.brain.planner.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.SpeechPriority;
import jp.co.welrirel.android.emopar.planner.PlannerStarter;
import settings.AppPreferences;

/**
 * The feature recommender, started from the brain's planner list, sets its alarm a day on; when
 * it rings, the first feature not yet recommended (the emo memo, speech being at hand) is chosen
 * and the planner asks to speak.
 */
@RunWith(RobolectricTestRunner.class)
public class SyvoLinPlannerTest {

    private static final String ALARM = "jp.co.welrirel.android.emopar.intent.action.ACTION_ALARM_FEATURE_RECOMMEND";

    @Test
    public void alarmPicksAFeatureToRecommend() throws Exception {
        PlannerStarter starter = new PlannerStarter();
        SyvoLinPlanner planner = starter.startListed(SyvoLinPlanner.class);
        assertNotNull(starter.alarm(ALARM));
        starter.fire(ALARM);
        assertEquals("emomemo", AppPreferences.getInstance().getString("KeySyvoLinId"));
        assertEquals(SpeechPriority.HIGH, planner.getPriority());
        starter.manager.destroy();
    }
}
