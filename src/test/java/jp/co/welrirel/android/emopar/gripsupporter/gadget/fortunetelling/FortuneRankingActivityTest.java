/*
 * Inserts two ranking rows through the Fortune content provider, then launches
 * FortuneRankingActivity and reads its list. A click on a position beyond the list must leave the
 * activity open. A click on the first row must set an OK result that carries that row's rank and
 * sign. The row read back last checks how a rank is labelled.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.fortunetelling;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.environment.db.contact.Fortune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FortuneRankingActivityTest {

    /**
     * Each row is stamped with the current time and stores the sign as both its key and its
     * display name.
     */
    private void addRank(Context context, int rank, String constellation) {
        ContentValues row = new ContentValues();
        row.put(Fortune.DATEMILLIS_KEY, System.currentTimeMillis());
        row.put(Fortune.RANKING_KEY, rank);
        row.put(Fortune.CONSTELLATION_KEY, constellation);
        row.put(Fortune.CONSTELLATION_NAME_KEY, constellation);
        context.getContentResolver().insert(Fortune.URI, row);
    }

    @Test
    public void listsTheProviderRanksAndReturnsThePickedOne() {
        Context context = RuntimeEnvironment.getApplication();
        // The fortune provider trusts a debuggable build; the release key is not at hand here.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Rank 2 is inserted before rank 1, yet position 0 later yields rank 1, so the list is
        // expected in rank order rather than insert order.
        addRank(context, 2, "牡羊座");
        addRank(context, 1, "双子座");

        Activity activity = Robolectric.buildActivity(FortuneRankingActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.ranking_list);
        assertEquals(2, list.getAdapter().getCount());
        // Position 5 with only two rows and a null view must be ignored without finishing.
        list.performItemClick(null, 5, 5);
        assertFalse(activity.isFinishing());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The default of 0 keeps a missing extra apart from the expected rank of 1.
        assertEquals(1, result.getIntExtra("RANKING", 0));
        assertEquals("双子座", result.getStringExtra("CONSTELLATION"));
        // The second row holds rank 2, and its label is the number followed by the rank suffix.
        TextView rank = list.getAdapter().getView(1, null, list).findViewById(R.id.ranking);
        assertEquals("2位", rank.getText().toString());
    }
}
