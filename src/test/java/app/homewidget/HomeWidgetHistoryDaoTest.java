/*
 * Checks HomeWidgetHistoryDao against Robolectric's database. With no rows the widget counts as
 * deleted, and add and del rows decide the last action while tap rows do not.
 */
package app.homewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The widget's add/delete history: the newest add or del row tells whether it was removed last. */
@RunWith(RobolectricTestRunner.class)
public class HomeWidgetHistoryDaoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void lastAddOrDeleteWins() throws Exception {
        // With no rows isLastActionDelete answers true, so a widget never added counts as removed.
        assertTrue(HomeWidgetHistoryDao.isLastActionDelete(context));
        HomeWidgetHistoryDao.insertHistory(context, "add", "clock");
        assertFalse(HomeWidgetHistoryDao.isLastActionDelete(context));
        // The sleeps give each row a later timestamp, so which row is newest is well defined.
        Thread.sleep(5);
        HomeWidgetHistoryDao.insertHistory(context, "del", "clock");
        Thread.sleep(5);
        HomeWidgetHistoryDao.insertHistory(context, "tap", "clock");
        assertTrue(HomeWidgetHistoryDao.isLastActionDelete(context));
        assertEquals(3, HomeWidgetHistoryDao.queryHistory(context, 0, Long.MAX_VALUE).size());
    }
}
