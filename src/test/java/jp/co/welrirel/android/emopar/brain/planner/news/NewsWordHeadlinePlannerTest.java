/*
 * Inserts two news rows through the News provider: one with empty lead words, one with both lead
 * words set. It starts the word headline planner from the planner list through PlannerStarter and
 * signals arrival home with onIndexedFlag(1, true). Then it polls until the planner asks to speak
 * at HIGH. Only the worded row's id may end up in the stored id list.
 */
package jp.co.welrirel.android.emopar.brain.planner.news;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.model.SpeechPriority;
import jp.co.welrirel.android.emopar.planner.PlannerStarter;
import jp.co.welrirel.android.environment.db.contact.News;
import settings.AppPreferences;

/**
 * The word headline planner, started from the brain's planner list, keeps the news that have both
 * spoken lead words when the user comes home, and asks to speak; a news without them is left out.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsWordHeadlinePlannerTest {

    @Test
    public void comingHomeKeepsTheNewsWithLeadWords() throws Exception {
        PlannerStarter starter = new PlannerStarter();
        insertNews(starter, "plain", "");
        insertNews(starter, "worded", "きょうの");
        NewsWordHeadlinePlanner planner = starter.startListed(NewsWordHeadlinePlanner.class);
        planner.onIndexedFlag(1, true);
        // Each try sleeps and then idles the main looper, up to 50 tries, since the planner's work
        // finishes after the flag call returns.
        for (int tries = 0; planner.getPriority() != SpeechPriority.HIGH && tries < 50; tries++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(SpeechPriority.HIGH, planner.getPriority());
        // The kept ids are stored as a string array in AppPreferences. It must hold exactly
        // "worded" and nothing else.
        assertArrayEquals(new String[]{"worded"}, AppPreferences.getInstance().getStringArray("NewsWordHeadlineIdList"));
        // Destroys the manager the starter created, so its planners do not outlive the test.
        starter.manager.destroy();
    }

    /**
     * Puts the same word in both lead-word columns, so a row has either both or neither. Each row
     * is unread, in category 1, stamped now, with a title and link built from its id.
     */
    private static void insertNews(PlannerStarter starter, String id, String word) {
        ContentValues values = new ContentValues();
        values.put("NEWS_ID", id);
        values.put("TITLE", "title " + id);
        values.put("CATEGORY", 1);
        values.put("READ_FLAG", 0);
        values.put("SPEAK_PREWORD", word);
        values.put("SPEAK_PREWORD_2ND", word);
        values.put("LINK", "http://news.example/" + id);
        values.put("UPDATEMILLIS", System.currentTimeMillis());
        starter.context.getContentResolver().insert(News.URI_NEWS, values);
    }
}
