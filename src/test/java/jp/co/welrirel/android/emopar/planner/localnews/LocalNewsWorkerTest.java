/*
 * Starts LocalNewsPlanner on the test work manager with a home prefecture set and inserts two news
 * rows through the provider. It then runs the due hourly work by its tag and checks which row was
 * stored for speaking, and at what priority value.
 */
package jp.co.welrirel.android.emopar.planner.localnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.SpeechPriority;
import jp.co.welrirel.android.emopar.planner.PlannerStarter;
import jp.co.welrirel.android.environment.db.contact.LocalNews;
import jp.co.welrirel.android.environment.db.data.LocalNewsData;
import settings.AppPreferences;

/**
 * The local news planner finds nothing to tell and sets its hourly worker; when the worker runs,
 * the planner looks again and offers the newest unread news of the user's home prefecture that
 * arrived since.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalNewsWorkerTest {

    @Test
    public void hourlyRunOffersNewsThatArrived() throws Exception {
        PlannerStarter starter = new PlannerStarter();
        starter.useTestWorkManager();
        // Prefecture code 13, the same value both rows carry in pref_code, makes them news of the
        // home prefecture.
        PreferenceManager.getDefaultSharedPreferences(starter.context).edit()
                .putString("preference_your_homecountry", "13").commit();
        LocalNewsPlanner planner = starter.start(LocalNewsPlanner.class);
        // Checked before any row exists, so the MIDDLE seen later can only come from the worker
        // run.
        assertEquals(SpeechPriority.INVISIBLE, planner.getPriority());
        assertNull(AppPreferences.getInstance().get("LocalNewsSpeakData"));

        ContentValues news = new ContentValues();
        // Every listed text column gets an empty string first, so the row has a value for each;
        // title is overwritten just below.
        for (String column : new String[] {"title", "title_tts", "credit_name", "pref", "level", "site",
                "preword1", "preword2", "preword1_tts", "preword2_tts", "category"}) {
            news.put(column, "");
        }
        news.put("_index", 1);
        news.put("title", "商店街に新しいパン屋");
        news.put("date", System.currentTimeMillis());
        news.put("url", "http://local.example/1");
        news.put("pref_code", "13");
        news.put("lat", 35.0);
        news.put("lng", 139.0);
        news.put("class", "開店");
        news.put("read_flg", 0);
        starter.context.getContentResolver().insert(LocalNews.URI_CONTENT, news);
        // a newer one already read is passed over
        news.put("url", "http://local.example/2");
        // The same values object is reused, so this row differs from the first only in url, date
        // and read flag.
        news.put("date", System.currentTimeMillis() + 1000);
        news.put("read_flg", 1);
        starter.context.getContentResolver().insert(LocalNews.URI_CONTENT, news);

        // The work tag is the package name plus ":localNewsTimer"; running it is what makes the
        // planner look again.
        starter.runDueWork(starter.context.getPackageName() + ":localNewsTimer");
        assertEquals(SpeechPriority.MIDDLE, planner.getPriority());
        assertEquals("http://local.example/1", ((LocalNewsData) AppPreferences.getInstance().get("LocalNewsSpeakData")).getUrl());
        // the home prefecture's wording
        assertEquals(7, AppPreferences.getInstance().getInt("LocalNewsSpeakDataPriority"));
        starter.manager.destroy();
    }
}
