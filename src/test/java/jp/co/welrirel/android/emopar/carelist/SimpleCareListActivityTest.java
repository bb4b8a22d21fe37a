/*
 * Drives SimpleCareListActivity with one stored to-do. The first test inserts the row through the
 * content resolver and opens the list with from_lock set. A manual measure and layout lets the
 * RecyclerView bind its rows, and collect gathers every TextView's text to find the title. It then
 * opens a second instance without the extra, sends the local screen-off broadcast and compares
 * which instance finishes. The second test recreates the activity and counts CareListFragment
 * instances, so a fragment added again on top of the restored one would show as two.
 */
package jp.co.welrirel.android.emopar.carelist;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.environment.db.contact.CareList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The care list shows the to-dos stored in the care list provider; from the lock screen (only), screen-off closes it. */
@RunWith(RobolectricTestRunner.class)
public class SimpleCareListActivityTest {

    @Test
    public void storedToDoIsListedAndScreenOffClosesTheLockScreenList() {
        Context context = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put("title", "Buy milk");
        values.put("status", 1);
        values.put("type", "manual");
        // The row is written before the activity is built so it is already in the provider when
        // the list first loads.
        context.getContentResolver().insert(CareList.URI_CARELIST_TODO, values);

        SimpleCareListActivity activity = Robolectric.buildActivity(SimpleCareListActivity.class,
                new Intent().putExtra("from_lock", true)).setup().get();
        RecyclerView list = activity.findViewById(R.id.carelist_recycler_view);
        // Without a measure and a layout with real bounds the RecyclerView creates no child views,
        // and the text search below would find nothing; 480 by 1600 pixels leaves room for the
        // single row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        StringBuilder texts = new StringBuilder();
        // Only rows that were laid out as children are walked, which is enough here because the
        // one row fits in the bounds.
        for (int i = 0; i < list.getChildCount(); i++) {
            collect(list.getChildAt(i), texts);
        }
        // The collected text is also the failure message, so a miss shows what the list did
        // display.
        assertTrue(texts.toString(), texts.toString().contains("Buy milk"));

        // Opened from the app (no from_lock extra), the list stays open at screen-off.
        SimpleCareListActivity fromApp = Robolectric.buildActivity(SimpleCareListActivity.class).setup().get();
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("jp.co.welrirel.android.emopa.action.local.SCREEN_OFF"));
        // The local broadcast is delivered through a main-thread handler, so the looper must be
        // idled before either activity has reacted.
        ShadowLooper.idleMainLooper();
        assertFalse(fromApp.isFinishing());
        assertTrue(activity.isFinishing());
        // 100 is the result code the lock-screen instance sets as it finishes.
        assertEquals(100, shadowOf(activity).getResultCode());
    }

    @Test
    public void aRecreatedListShowsOneCareList() {
        ActivityController<SimpleCareListActivity> controller =
                Robolectric.buildActivity(SimpleCareListActivity.class).setup();
        // recreate destroys the activity and builds a new one from saved state, which restores the
        // fragments that were attached.
        controller.recreate();
        ShadowLooper.idleMainLooper();

        SimpleCareListActivity activity = controller.get();
        int lists = 0;
        // The framework (android.app) fragment manager is read, matching the android.app.Fragment
        // type of the care list.
        for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof CareListFragment) {
                lists++;
            }
        }
        assertEquals(1, lists);
        // The new instance's field must point at the restored, attached fragment, not at a
        // detached copy.
        assertTrue(activity.careListFragment.isAdded());
    }

    /**
     * Depth-first walk that appends each TextView's text followed by '|' and descends into every
     * ViewGroup; other views add nothing.
     */
    private static void collect(android.view.View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('|');
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
