package jp.co.welrirel.android.emopar.brain.planner;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import emo.percent.EmoPercentCalculator;
import jp.co.welrirel.android.emopar.planner.PlannerStarter;
import settings.AppPreferences;

/**
 * The config changer, started from the brain's planner list, stores the emo percent that the
 * display effect reads each time the config catcher reports (at every screen-off).
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigChangerTest {

    @Test
    public void configEventStoresTheEmoPercent() {
        PlannerStarter starter = new PlannerStarter();
        AppPreferences.getInstance().putInt("KeyEmopercent", -1);
        ConfigChanger changer = starter.startListed(ConfigChanger.class);
        changer.onNamedBundle("Config", new Bundle());
        assertEquals(new EmoPercentCalculator(starter.context).getPercent(System.currentTimeMillis()),
                AppPreferences.getInstance().getInt("KeyEmopercent", -1));
        starter.manager.destroy();
    }
}
