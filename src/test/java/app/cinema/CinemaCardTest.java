/*
 * Tests the deck's cinema ranking card. setUp builds an activity, marks the build debuggable and
 * grants both the general consent and the ranking planner's own consent. insertMovie writes one
 * row per call through the content resolver into the cinema provider. bindCard creates the card's
 * holder and binds a CinemaRankingItem to it, then waits for the rows that arrive from a worker
 * thread. The test inserts movies out of rank order and checks both their order and their screen
 * time fields.
 */
package app.cinema;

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

import app.consent.ConsentPreferenceManager;
import app.list.BaseHolder;
import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.planner.cinemaranking.CinemaRankingPlanner;
import jp.co.welrirel.android.environment.db.contact.Cinema;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The deck's cinema ranking card: the ranking rows the catcher stored, bound as the deck binds a card. */
@RunWith(RobolectricTestRunner.class)
public class CinemaCardTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The cinema provider trusts a debuggable build; the release key is not at hand here.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Two consents are set: agreeAll for the general gate, and then the planner's entry keyed
        // by its class name.
        ConsentPreferenceManager consent = ConsentPreferenceManager.getInstance(activity);
        consent.agreeAll();
        consent.setAgreedFor(CinemaRankingPlanner.class.getName(), true);
    }

    /**
     * UPDATE_MILLIS is now, so each row counts as current. GENRE is fixed and LINK is derived from
     * the id.
     */
    private void insertMovie(int id, int rank, String title, int screenTime) {
        ContentValues values = new ContentValues();
        values.put("CINEMAID", id);
        values.put("RANKING", rank);
        values.put("TITLE", title);
        values.put("UPDATE_MILLIS", System.currentTimeMillis());
        values.put("SCREEN_TIME", screenTime);
        values.put("GENRE", "SF");
        values.put("LINK", "https://example.com/" + id);
        activity.getContentResolver().insert(Cinema.URI_CINEMA, values);
    }

    /** Binds the item as DeckAdapter does: its (LayoutInflater, ViewGroup) holder, then bind(item, lastIndex). */
    private LinearLayout bindCard(CinemaRankingItem item) throws Exception {
        FrameLayout parent = new FrameLayout(activity);
        BaseHolder holder = CinemaListHolder.class
                .getConstructor(LayoutInflater.class, ViewGroup.class)
                .newInstance(LayoutInflater.from(activity), parent);
        holder.bind(item, -1);
        LinearLayout rows = holder.itemView.findViewById(R.id.cinema_list_container);
        // The rows are built on a worker thread and posted to the main thread.
        for (int i = 0; i < 50 && rows.getChildCount() < item.getItems().size(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more sleep and idle after the count is reached runs any work still posted after the
        // last row, before the text is checked.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        return rows;
    }

    @Test
    public void rankedMoviesShowInRankOrder() throws Exception {
        // Rank 2 is inserted before rank 1, so the card must order its rows by RANKING and not by
        // insertion.
        insertMovie(11, 2, "Second", 0);
        insertMovie(12, 1, "First", 121);

        CinemaRankingItem item = new CinemaRankingItem(activity);
        LinearLayout rows = bindCard(item);

        assertEquals(2, rows.getChildCount());
        View first = rows.getChildAt(0);
        assertEquals("First", ((TextView) first.findViewById(R.id.cinema_title)).getText().toString());
        // The expected text uses the same format resource with 121, so the test does not depend on
        // the resource's wording.
        assertEquals(activity.getString(R.string.format_cinema_ranking_screentime, 121),
                ((TextView) first.findViewById(R.id.cinema_screen_time)).getText().toString());
        View second = rows.getChildAt(1);
        assertEquals("Second", ((TextView) second.findViewById(R.id.cinema_title)).getText().toString());
        // A screen time of 0 hides the field instead of showing zero.
        assertEquals(View.GONE, second.findViewById(R.id.cinema_screen_time).getVisibility());
    }
}
