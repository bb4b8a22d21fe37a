/*
 * Records two actions through ActionLogger and reads them back with
 * GadgetHistoryDBReader.collectData over a time window. The test checks that only the action
 * inside the window is returned, with its name, time, text and type fields.
 */
package jp.co.welrirel.android.emopar.upload;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import logging.ActionLogger;

@RunWith(RobolectricTestRunner.class)
public class GadgetHistoryDBReaderTest {

    /** A logged long tap is uploaded with its fields; one outside the range is not. */
    @Test
    public void uploadsLoggedActionsInRange() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This action's time, 1000, lies in the window 0 to 2000 read below; the "News" one at
        // 5000 lies outside it.
        ActionLogger.record(context, "Weather", 1000L, "sunny", "longtap", "n1");
        ActionLogger.log(context, "News", 5000L, "headline", "widget", null);

        // collectData returns a plain Object, cast here to the JSONArray it builds.
        JSONArray array = (JSONArray) new GadgetHistoryDBReader().collectData(context, 0L, 2000L);

        assertEquals(1, array.length());
        JSONObject item = array.getJSONObject(0);
        assertEquals("Weather", item.getString("name"));
        assertEquals(1000L, item.getLong("time"));
        assertEquals("sunny", item.getString("text"));
        assertEquals("longtap", item.getString("type"));
    }
}
