package jp.co.welrirel.android.environment.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/** The providers answer at the authorities that AndroidManifest.xml registers. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    /**
     * Shared by the tests. count gets its own resolver because it is static and can't reach this
     * instance field.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static Uri uri(String authority, String path) {
        return Uri.parse("content://jp.co.welrirel.android.emopar.provider." + authority + "/" + path);
    }

    /**
     * Reads kv as key, value, key, value. Every value is stored as its String.valueOf text, so
     * values("status", 0) stores "0". An odd count of arguments overruns the array, and a key that
     * isn't a String fails the cast.
     */
    static ContentValues values(Object... kv) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            values.put((String) kv[i], String.valueOf(kv[i + 1]));
        }
        return values;
    }

    static int count(Uri uri, String selection) {
        // try-with-resources closes the cursor, so repeated counts leave no cursors open.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void careListStoresTodoAndDropsExpiredSuggest() {
        Uri todo = uri("carelist", "todo");
        // The id 1 in the returned row URI holds only while the table starts empty.
        assertEquals("1", resolver.insert(todo, values("title", "Buy milk", "status", 0)).getLastPathSegment());
        assertEquals(1, count(todo, "title='Buy milk'"));

        Uri suggest = uri("carelist", "suggest");
        // A term_end of 1000 ms after the epoch has long passed, while the next row ends 86400000
        // ms (one day) from now. The count of 1 therefore means the expired row is dropped.
        resolver.insert(suggest, values("title", "old", "term_end", 1000));
        resolver.insert(suggest, values("title", "new", "term_end", System.currentTimeMillis() + 86400000L));
        assertEquals(1, count(suggest, null));
        assertThrows(SQLException.class, () -> resolver.query(uri("carelist", "other"), null, null, null, null));
    }

    @Test
    public void cocoroMembersKeepsOneRowPerKey() {
        Uri info = uri("cocoromembers", "info");
        resolver.insert(info, values("key", "a", "value", "1"));
        // A second insert under the key "a" must replace the first one. The query then finds one
        // row, and it holds "2".
        resolver.insert(info, values("key", "a", "value", "2"));
        try (Cursor c = resolver.query(info, new String[] {"value"}, "key='a'", null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("2", c.getString(0));
        }
    }

    @Test
    public void errorHistoryKeepsNewestHundred() {
        Uri history = uri("errorhistory", "error_history");
        // Inserts 101 rows with times 0 to 100. Keeping the newest hundred means the row at time 0
        // has to go.
        for (int i = 0; i < 101; i++) {
            resolver.insert(history, values("time", i, "type", "t"));
        }
        assertEquals(100, count(history, null));
        assertEquals(0, count(history, "time=0"));
    }

    @Test
    public void weatherTopicStoresWords() {
        Uri topic = uri("weathertopic", "weathertopic");
        resolver.insert(topic, values("WORD", "rain", "CATEGORY", "weather", "TIMELIMIT", 5));
        assertEquals(1, count(topic, "WORD='rain'"));
        // "rollback" isn't a path this provider deletes from, so the test expects an SQLException.
        assertThrows(SQLException.class, () -> resolver.delete(uri("weathertopic", "rollback"), null, null));
    }

    @Test
    public void myElementDeletesKeywordsWithTheirBase() {
        Uri base = uri("myelement", "myelement_base");
        Uri keyword = uri("myelement", "myelement_keyword");
        resolver.insert(base, values("WORD", "cat", "CATEGORY", "pet"));
        resolver.insert(keyword, values("WORD", "kitten", "CATEGORY", "pet", "PARENT", "cat"));
        assertEquals(1, count(keyword, null));
        // The keyword row has PARENT "cat", so deleting the base row "cat" must take it along,
        // which leaves 0 keyword rows.
        resolver.delete(base, "WORD='cat'", null);
        assertEquals(0, count(keyword, null));
    }
}
