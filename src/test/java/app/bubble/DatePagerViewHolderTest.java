package app.bubble;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.TimeUnit;

import app.db.OperatingTimeStore;
import app.deck.DeckAdapter;
import app.history2.SpeakCountHistoryDao;
import app.settings.PreferenceStore;
import jp.co.welrirel.android.emopar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The deck's emotion log: today's speak count shows as a bubble in the day pager. */
@RunWith(RobolectricTestRunner.class)
public class DatePagerViewHolderTest {

    @Test
    public void todaysSpeakCountShowsAsABubble() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The providers trust a debuggable build; the release key is not at hand here.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("preference_emopar_enable", true).commit();
        new PreferenceStore(context).agreeToPolicy();
        OperatingTimeStore.setStartTime(context, System.currentTimeMillis());
        assertTrue(SpeakCountHistoryDao.recordOpen(context));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeckAdapter deck = new DeckAdapter();
        deck.addItem(new BubbleDayList(activity));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(deck);
        activity.setContentView(list);

        TextView message = null;
        for (int i = 0; i < 50 && message == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            message = activity.findViewById(R.id.bubble_message);
        }
        assertNotNull(message);
        assertEquals("お話し回数\n1回", message.getText().toString());
    }
}
