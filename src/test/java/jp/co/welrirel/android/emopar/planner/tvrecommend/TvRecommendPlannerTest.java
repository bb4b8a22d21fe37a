package jp.co.welrirel.android.emopar.planner.tvrecommend;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.model.SpeechPriority;
import app.tv.EpgContract;
import jp.co.welrirel.android.emopar.planner.PlannerStarter;
import settings.AppPreferences;

/**
 * The TV recommender, started from the brain's planner list, looks at the programme guide a
 * minute later (its alarm); a programme of an enabled genre that starts within a quarter of an
 * hour is kept for the gadget and asks to speak.
 */
@RunWith(RobolectricTestRunner.class)
public class TvRecommendPlannerTest {

    private static final String ALARM = "jp.co.welrirel.android.emopar.intent.epg.ACTION_ALARM_RECOMMEND";

    @Test
    public void alarmRecommendsTheProgrammeAboutToStart() throws Exception {
        // 20:00 on the device: past the workday morning, when the recommender waits for 10:00
        TimeZone zone = PlannerStarter.hourOnDevice(20);
        try {
            PlannerStarter starter = new PlannerStarter();
            Calendar start = Calendar.getInstance();
            start.add(Calendar.MINUTE, 10);
            ContentValues program = new ContentValues();
            program.put("PROGRAM_ID", "p1");
            program.put("BRANCH_ID", 1);
            program.put("KT_CODE", "kt1");
            program.put("TV_STATION_NAME", "テレビ局");
            program.put("START_DATE", dateNumber(start));
            start.add(Calendar.HOUR_OF_DAY, 1);
            program.put("END_DATE", dateNumber(start));
            program.put("NEW_PROGRAM", 0);
            program.put("FINAL_EPISODE", 0);
            program.put("REPEAT_PROGRAM", 0);
            program.put("RECOMMEND", 1);
            program.put("TITLE", "夜のニュース");
            program.put("TITLE_KANA", "よるのにゅーす");
            program.put("CATEGORY", "ニュース");
            program.put("CATEGORY_CODE", "1");
            program.put("INTEREST_POINT", 1.0f);
            starter.context.getContentResolver().insert(EpgContract.contentUri, program);

            TvRecommendPlanner planner = starter.startListed(TvRecommendPlanner.class);
            starter.fire(ALARM);
            for (int tries = 0; planner.getPriority() != SpeechPriority.HIGH && tries < 50; tries++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(SpeechPriority.HIGH, planner.getPriority());
            assertEquals("夜のニュース", AppPreferences.getInstance().getString("TvRecommendPlanner_KEY_PROGRAM_NAME"));
            starter.manager.destroy();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** The guide's packed local time: yyyyMMddHHmm as a number. */
    private static long dateNumber(Calendar at) {
        return Long.parseLong(String.format("%1$tY%1$tm%1$td%1$tH%1$tM", at));
    }
}
