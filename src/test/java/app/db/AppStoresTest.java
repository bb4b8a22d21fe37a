package app.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import allelia.history.AlleLiaHistoryDao;
import allelia.history.HistoryEntry;
import jp.co.welrirel.android.environment.db.contact.ChargeLessTime;
import jp.co.welrirel.android.environment.db.contact.Weather;
import jp.co.welrirel.android.environment.db.data.CareListTodoItem;
import jp.co.welrirel.android.environment.db.data.GoogleTrendData;
import jp.co.welrirel.android.environment.db.data.LocalNewsData;
import jp.co.welrirel.android.environment.db.data.WeatherData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's stores write and read back through the provider or database that each one names. */
@RunWith(RobolectricTestRunner.class)
public class AppStoresTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void scenarioHistoryCountsBothKeysOfADualTypeInTheEnvironmentProvider() {
        // The environment provider trusts a debuggable build; the release key is not at hand here.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ScenarioHistory.recordView(context, "emo", "12", 3);
        ScenarioHistory.recordView(context, "emo", "12", 3);
        ScenarioHistory.recordView(context, "char", "12", 3);
        // Two emo views and one char view for the same id and 3 give an emo sum of 3, so the dual
        // type counts both keys. The char sum counts only its own row.
        assertEquals(3, ScenarioHistory.sumViewCount(context, "emo", "12", 3));
        assertEquals(1, ScenarioHistory.sumViewCount(context, "char", "12", 3));
        // The views were recorded just now, so zero days have passed.
        assertEquals(0, ScenarioHistory.daysSinceLastView(context, "emo", "12", 3));

        ScenarioHistory.deleteView(context, "emo", "12", 3);
        // After deleteView the emo sum is 0, so the rows of both keys are gone.
        assertEquals(0, ScenarioHistory.sumViewCount(context, "emo", "12", 3));
    }

    @Test
    public void errorHistoryCountsReasonsInsideTheWindow() {
        long start = System.currentTimeMillis();
        ErrorHistoryRepository.insertError(context, "speak fail", "no topic", null, null);
        ErrorHistoryRepository.insertError(context, "speak fail", "no topic", "timer", null);
        ErrorHistoryRepository.insertError(context, "recovery", "refresh", null, null);

        assertEquals(3, ErrorHistoryRepository.getRecentErrors(context).size());
        // The newest error comes first, so the last insert, refresh, is at index 0.
        assertTrue(ErrorHistoryRepository.getRecentErrors(context).get(0).contains("Reason: refresh"));

        ArrayList<HashMap<String, String>> counts =
                ErrorHistoryRepository.ErrorHistoryDao.getErrorCounts(context, start, System.currentTimeMillis() + 1);
        assertEquals(2, counts.size());
        for (HashMap<String, String> row : counts) {
            assertEquals("no topic".equals(row.get("reason")) ? "2" : "1", row.get("count"));
        }
        // A window that ends at start holds none of the rows written from start on.
        assertEquals(0, ErrorHistoryRepository.ErrorHistoryDao.getErrorCounts(context, 0, start).size());
    }

    /**
     * Marks the build debuggable so the providers accept this app.
     */
    private void trustThisBuild() {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    @Test
    public void googleTrendComesBackWithItsDescription() {
        trustThisBuild();
        long now = System.currentTimeMillis();
        GoogleTrendCache.insertTrend(context, new GoogleTrendData(1, "桜", "さくら", "10万+", "開花の便り",
                now, null, null, null, null, null, null, now));

        assertEquals("開花の便り", GoogleTrendCache.getTrends(context).get(0).getDesc());
    }

    @Test
    public void chargeLessTimeFromHistoryKeepsItsPlugInTime() {
        trustThisBuild();
        long plugIn = System.currentTimeMillis() - 1000;
        long unplug = plugIn - 3600000L;
        ChargeLessTimeStore.insertHistory(context, 3600000L, plugIn, unplug);
        // This first read is there for its side effect, the stored display row. Its result is not
        // used.
        ChargeLessTimeStore.getValueData(context, ChargeLessTime.Period.ENTIRE);

        // The second read finds the display row that the history fallback stored.
        assertEquals(plugIn, ChargeLessTimeStore.getValueData(context, ChargeLessTime.Period.ENTIRE).getTimestamp());
    }

    @Test
    public void alleLiaHistoryKeepsRowsOfTheHalfOpenRange() throws Exception {
        AlleLiaHistoryDao.insertHistory(context, "add", "news");
        // middle is 1 ms after the first row. The 5 ms sleep puts the second row past it, so a
        // query ending at middle excludes the second row.
        long middle = System.currentTimeMillis() + 1;
        Thread.sleep(5);
        AlleLiaHistoryDao.insertHistory(context, "del", "news");

        ArrayList<HistoryEntry> before = AlleLiaHistoryDao.queryHistory(context, 0, middle);
        assertEquals(1, before.size());
        assertEquals("add", before.get(0).getAction());
        // Long.MAX_VALUE as the end covers both rows.
        assertEquals(2, AlleLiaHistoryDao.queryHistory(context, 0, Long.MAX_VALUE).size());

        AlleLiaHistoryDao.clearHistory(context);
        assertEquals(0, AlleLiaHistoryDao.queryHistory(context, 0, Long.MAX_VALUE).size());
    }

    @Test
    public void careListTodosLeaveOutGuidesAndDoneItems() {
        CareListTodoItem milk = new CareListTodoItem("Buy milk", 1, "user");
        long id = CareListRepository.insertTodoItem(context, milk);
        // insertTodoItem also writes the new id back into the item.
        assertEquals(id, milk.getId());
        CareListRepository.insertTodoItem(context, new CareListTodoItem("Welcome", 1, "startguide"));
        // The startguide entry is left out of both the count and the list.
        assertEquals(1, CareListRepository.getTodoCount(context));
        assertEquals(1, CareListRepository.getTodoItems(context).size());

        // Setting status 2 changes one row, and that row then drops out of the count.
        assertEquals(1, CareListRepository.updateTodoStatus(context, id, 2));
        assertEquals(0, CareListRepository.getTodoCount(context));
        assertEquals(1, CareListRepository.deleteTodoItemsByStatus(context, 2));
    }

    @Test
    public void localNewsGivesEachStoryOfThePrefOnceNewestFirst() {
        // Prefecture 13 holds url a twice, at 1000 and 3000, and url b at 2000. Url c belongs to
        // 27.
        LocalNewsDao.Companion.insertNews(context, new LocalNewsData[]{
                localNews("a", 1000, "13"), localNews("a", 3000, "13"), localNews("b", 2000, "13"),
                localNews("c", 4000, "27")});

        List<LocalNewsData> tokyo =
                LocalNewsDao.Companion.getNewsByPrefCodes(context, Collections.singletonList("13"));
        // a is kept once, at its newest date 3000, and comes first, followed by b at 2000. The
        // count still sees all 3 stored rows.
        assertEquals(2, tokyo.size());
        assertEquals(3000, tokyo.get(0).getDate());
        assertEquals("b", tokyo.get(1).getUrl());
        assertEquals(3, LocalNewsDao.Companion.countNewsByPrefCode(context, "13"));
    }

    @Test
    public void weatherWidgetRowsStayOnlyWhenTheBatchCommits() {
        // The download writes a batch between transaction and commit or rollback, values as text.
        ContentResolver cr = context.getContentResolver();
        // The first batch commits Tokyo and Osaka. The second, with Nagoya, is rolled back and
        // leaves nothing.
        cr.insert(Weather.URI_TRANSACTION, null);
        cr.insert(Weather.URI_WIDGET, widgetRow("Tokyo", "100", "12"));
        cr.insert(Weather.URI_WIDGET, widgetRow("Osaka", "300", "9"));
        cr.insert(Weather.URI_COMMIT, null);
        cr.insert(Weather.URI_TRANSACTION, null);
        cr.insert(Weather.URI_WIDGET, widgetRow("Nagoya", "200", "10"));
        cr.insert(Weather.URI_ROLLBACK, null);

        List<WeatherData> tokyo = WeatherDao.getWidgetWeather(context, "Tokyo");
        assertEquals(1, tokyo.size());
        // The code and the temperature are written as text and read back as the number 100 and
        // 12f.
        assertEquals(100, tokyo.get(0).getWeatherCode());
        assertEquals(12f, tokyo.get(0).getMaxTemp(), 0f);
        // Only the committed areas come back, in insertion order.
        assertEquals(Arrays.asList("Tokyo", "Osaka"), WeatherDao.getWidgetAreas(context));
    }

    /**
     * Code and temperatures are put as strings, as the download writes them. TIMEMILLIS is a long,
     * and TEMP_MIN is fixed at 1.
     */
    private static ContentValues widgetRow(String area, String code, String tempMax) {
        ContentValues cv = new ContentValues();
        cv.put("AREA", area);
        cv.put("WEATHER_CODE", code);
        cv.put("TIMEMILLIS", 1000L);
        cv.put("TEMP_MAX", tempMax);
        cv.put("TEMP_MIN", "1");
        return cv;
    }

    private static LocalNewsData localNews(String url, long date, String prefCode) {
        LocalNewsData news = new LocalNewsData();
        news.setUrl(url);
        news.setDate(date);
        news.setPref_code(prefCode);
        return news;
    }
}
