/*
 * Runs NewsHeadlinePlanner under a real PlannerManager over two unread headlines in a followed
 * category and sets the return-home greeting. It then polls until the first kept headline appears
 * and checks that only the one with a spoken title was kept.
 */
package jp.co.welrirel.android.emopar.planner.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import androidx.preference.PreferenceManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.device2.LorroDorManager;
import app.model.PlannerManager;
import category.ResourceKeys;
import greeting.GreetingModule;
import jp.co.welrirel.android.environment.db.contact.News;
import jp.co.welrirel.android.environment.db.data.NewsRecord;
import settings.AppPreferences;

/**
 * When the greeting planner stores the return-home greeting, the headline planner picks the most
 * interesting unread headline of the topics the user follows that has a spoken title, and keeps it
 * for the headline planners; a headline without a spoken title is passed over.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsHeadlinePlannerTest {

    @Test
    public void returningHomeKeepsTheTopSpeakableHeadline() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The providers trust a debuggable build; the release key is not at hand here.
        Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // the user follows domestic news only
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (String key : ResourceKeys.KEYS) {
            editor.putBoolean(key, key.endsWith("_domestic"));
        }
        editor.apply();
        // A category row with ID "1"; both headlines set CATEGORY 1, which ties them to this
        // followed DOMESTIC category.
        ContentValues category = new ContentValues();
        category.put("ID", "1");
        category.put("CATEGORY_NAME", "DOMESTIC");
        context.getContentResolver().insert(News.URI_CATEGORY, category);
        // "quiet" has the higher interest, 9 against 5, but an empty spoken title; ranked by
        // interest alone it would win, so finding "spoken" kept shows the empty spoken title
        // excludes it.
        insertNews(context, "quiet", "", 9);
        insertNews(context, "spoken", "きょうのニュース", 5);

        PlannerManager manager = new PlannerManager(context, LorroDorManager.getInstance(context));
        manager.start();
        manager.registerPlanner(NewsHeadlinePlanner.class.getName(), NewsHeadlinePlanner.class);
        // the manager's start request for the listed planners
        manager.stopPlanners(Collections.singletonList(NewsHeadlinePlanner.class.getName()));
        // Polls up to 50 times, 100 ms apart, about 5 s in all; if the planner never shows up, the
        // loop just ends and the assertions below fail.
        for (int tries = 0; manager.findPlanner(NewsHeadlinePlanner.NAME) == null && tries < 50; tries++) {
            Thread.sleep(100);
        }
        // Writing the return-home value under GreetingDataKey does what the greeting planner does
        // on a welcome home, and this is what sets off the pick.
        AppPreferences.getInstance().putInt("GreetingDataKey", GreetingModule.GreetingType.ReturnHome.getValue());
        for (int tries = 0; AppPreferences.getInstance().get("KeyHeadlineNewsList0") == null && tries < 50; tries++) {
            Thread.sleep(100);
            // Idling the main looper on each try lets anything posted to the main thread run
            // between checks.
            ShadowLooper.idleMainLooper();
        }

        NewsRecord headline = (NewsRecord) AppPreferences.getInstance().get("KeyHeadlineNewsList0");
        assertNotNull(headline);
        assertEquals("spoken", headline.getId());
        // A count of 1 shows "quiet" was not kept as a second entry.
        assertEquals(1, AppPreferences.getInstance().getInt("KeyHeadlineNewsCount"));
        manager.destroy();
    }

    /**
     * Writes one unread headline in category 1 with the given interest; title and link come from
     * the id, so "spoken" gets the title "title spoken", and the update time is now.
     */
    private static void insertNews(Context context, String id, String speakTitle, int interest) {
        ContentValues values = new ContentValues();
        values.put("NEWS_ID", id);
        values.put("TITLE", "title " + id);
        values.put("SPEAK_TITLE", speakTitle);
        values.put("CATEGORY", 1);
        values.put("READ_FLAG", 0);
        values.put("USER_INTEREST", interest);
        values.put("LINK", "http://news.example/" + id);
        values.put("UPDATEMILLIS", System.currentTimeMillis());
        context.getContentResolver().insert(News.URI_NEWS, values);
    }
}
