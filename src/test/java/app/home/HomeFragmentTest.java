package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashMap;
import java.util.Map;

import app.consent.ConsentPreferenceFactory;
import app.consent.ConsentPreferenceManager;
import app.db.SharedDataStore;
import jp.co.welrirel.android.emopar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The home page shows one card for each consent group: a tap switches an item's topic, the
 * history card lists the finance slots, a long press removes one and its empty slot opens the
 * finance search.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private static View item(View card, int position) {
        // Cards below the screen's edge get no room: the list is laid out on its own.
        RecyclerView list = card.findViewById(R.id.card_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void cardsSwitchTopicsAndEditTheFinanceHistory() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The shared data provider trusts a debuggable build; the release key is not at hand here.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Map groups = new LinkedHashMap();
        groups.put("home.topic", ConsentPreferenceFactory.createSingleWithOrder(R.string.home_menu_topics,
                "preference_home_topic", R.string.startup_home_card_your, true, true, false, -1, -1));
        groups.put("home.history", ConsentPreferenceFactory.createSingleWithOrder(R.string.home_menu_topics,
                "preference_home_history", R.string.startup_home_card_history, true, true, false, -1, -1));
        ConsentPreferenceManager.getInstance(activity).register(groups);
        try {
            showCards(activity);
        } finally {
            // The manager lives for the JVM: other tests must not meet these groups.
            ConsentPreferenceManager.getInstance(activity).getPreferenceMap().keySet().removeAll(groups.keySet());
        }
    }

    private static void showCards(FragmentActivity activity) {
        HomeFragment fragment = new HomeFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.onFocusEnter();
        shadowOf(Looper.getMainLooper()).idle();
        View root = fragment.getView();

        View yours = root.findViewById(R.string.startup_home_card_your);
        assertEquals(activity.getString(R.string.startup_home_card_your),
                ((TextView) yours.findViewById(R.id.card_title)).getText().toString());
        assertEquals(View.VISIBLE, yours.findViewById(R.id.card_toggle_more).getVisibility());
        View topic = item(yours, 0);
        boolean wasOn = topic.findViewById(R.id.card_item_ic_checkmark).getVisibility() == View.VISIBLE;
        topic.performClick();
        assertEquals(!wasOn, PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("preference_home_topic", wasOn));
        assertEquals(!wasOn, topic.findViewById(R.id.card_item_ic_checkmark).getVisibility() == View.VISIBLE);
        // A long press on a topic card is not taken.
        assertFalse(topic.performLongClick());

        // The history card: the two default finance slots, then an empty one.
        View history = root.findViewById(R.string.startup_home_card_history);
        RecyclerView historyList = history.findViewById(R.id.card_list);
        assertEquals(3, historyList.getAdapter().getItemCount());
        assertTrue(item(history, 0).performLongClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", SharedDataStore.getString(activity, "default_preference_finance_0", null));
        assertEquals(2, historyList.getAdapter().getItemCount());

        // The empty slot opens the finance search; a long press on it is not taken.
        View empty = item(history, 1);
        assertFalse(empty.performLongClick());
        empty.performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getPackageName() + ".preference.SettingFinanceSearch", search.getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
