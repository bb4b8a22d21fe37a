/*
 * Checks how the search trend card shows traffic. Two trend rows go in through
 * SearchTopic.URI_GOOGLE_TREND, and TrendSectionViewHolder binds a TrendDataModel. The test runs
 * the main looper until the rows appear. "25,000+" must show as 2 with one unit string, and
 * "5,000+" as 1 with another.
 */
package ui.trends;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.environment.db.contact.SearchTopic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The deck's search trend card shows each word's traffic in units of ten thousand. */
@RunWith(RobolectricTestRunner.class)
public class TrendCardTest {

    @Test
    public void trafficIsShownInTenThousandsAndSmallCountsAsOne() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The topic provider trusts a debuggable build; the release key is not at hand here.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // 25,000 ÷ 10,000 = 2.5, which the card is expected to show as "2". A count of 5,000 is
        // below one unit and is expected to show as "1".
        insertTrend(activity, 1, "Alpha", "25,000+");
        insertTrend(activity, 2, "Beta", "5,000+");

        TrendSectionViewHolder holder = new TrendSectionViewHolder(
                LayoutInflater.from(activity), new FrameLayout(activity));
        // Binds at position -1, and rows are built from the provider's data.
        holder.bind(new TrendDataModel(activity), -1);
        LinearLayout container = holder.itemView.findViewById(R.id.map_section_container);
        // The rows are built on a worker thread and posted to the main thread.
        View beta = null;
        // Runs the main looper every 20 ms, up to 100 times (about 2 s), until the right column
        // holds a row. Without idle, the posted rows would never be added.
        for (int i = 0; i < 100 && beta == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            LinearLayout right = container.findViewById(R.id.map_ranking_right);
            beta = right == null ? null : right.getChildAt(0);
        }
        // Read once the loop ends, because the rows are expected to be posted together. If beta
        // never arrived, the asserts below fail.
        View alpha = ((LinearLayout) container.findViewById(R.id.map_ranking_left)).getChildAt(0);

        assertEquals("Alpha", text(alpha, R.id.listitem_map_section_item_icon));
        assertEquals("2", text(alpha, R.id.listitem_map_section_item_traffic));
        assertEquals(activity.getString(R.string.trend_unit_ten_thousandes),
                text(alpha, R.id.listitem_map_section_item_traffic_unit));
        assertEquals("Beta", text(beta, R.id.listitem_map_section_item_icon));
        assertEquals("1", text(beta, R.id.listitem_map_section_item_traffic));
        assertEquals(activity.getString(R.string.trend_unit_ten_thousands),
                text(beta, R.id.listitem_map_section_item_traffic_unit));
    }

    /**
     * Fills one trend row, using the word for both word and word_kana. Both time columns get the
     * current time.
     */
    private static void insertTrend(Activity activity, int index, String word, String traffic) {
        ContentValues values = new ContentValues();
        values.put("_index", index);
        values.put("word", word);
        values.put("word_kana", word);
        values.put("traffic", traffic);
        values.put("pub_date", System.currentTimeMillis());
        values.put("UPDATE_MILLIS", System.currentTimeMillis());
        activity.getContentResolver().insert(SearchTopic.URI_GOOGLE_TREND, values);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
