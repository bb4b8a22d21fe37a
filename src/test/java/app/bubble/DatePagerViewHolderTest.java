/*
 * Robolectric tests of the deck's emotion log pager. The first two tests mark the build
 * debuggable, turn the feature on, agree to the policy, set an operating start time and store a
 * speak count or a visit. Each then puts a DeckAdapter holding one BubbleDayList into a
 * RecyclerView and polls until a bubble shows the expected text. The third test draws one
 * BubbleImageView onto a Robolectric canvas and checks the order of the recorded draw calls. The
 * shows helper searches the visit test's view tree for text.
 */
package app.bubble;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.db.OperatingTimeStore;
import app.deck.DeckAdapter;
import app.facility.VisitDatabase;
import app.history2.SpeakCountHistoryDao;
import app.history2.VisitLogPreLoader;
import app.settings.PreferenceStore;
import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.deck.BubbleImageView;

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

/** The deck's emotion log: the speak count and the visits of a day show as bubbles in the day pager. */
@RunWith(RobolectricTestRunner.class)
public class DatePagerViewHolderTest {

    @Test
    public void todaysSpeakCountShowsAsABubble() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The providers trust a debuggable build; the release key is not at hand here.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The feature switch and the policy agreement are set before anything is recorded, and
        // recordOpen is asserted to succeed under this setup.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("preference_emopar_enable", true).commit();
        new PreferenceStore(context).agreeToPolicy();
        // Setting the operating start to now puts the single open inside today, which is the page
        // the pager opens on.
        OperatingTimeStore.setStartTime(context, System.currentTimeMillis());
        // Asserting the record here means a failure below points at the display rather than the
        // setup.
        assertTrue(SpeakCountHistoryDao.recordOpen(context));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeckAdapter deck = new DeckAdapter();
        deck.addItem(new BubbleDayList(activity));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(deck);
        activity.setContentView(list);

        TextView message = null;
        // Each round sleeps 100 ms of wall time and advances the main looper by 100 ms, for up to
        // 50 rounds, about 5 s. The real sleep lets work on other threads finish, and the looper
        // step runs what they posted to the UI.
        for (int i = 0; i < 50 && message == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            message = activity.findViewById(R.id.bubble_message);
        }
        assertNotNull(message);
        // The label and the count sit on two lines, and one recordOpen above gives a count of 1.
        assertEquals("お話し回数\n1回", message.getText().toString());
    }

    @Test
    public void yesterdaysVisitStaysWhenTheServerGivesNone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("preference_emopar_enable", true).commit();
        new PreferenceStore(context).agreeToPolicy();
        long yesterday = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
        // The start goes back two days, so the whole of yesterday lies after it and the visit
        // falls inside the operating period.
        OperatingTimeStore.setStartTime(context, yesterday - TimeUnit.DAYS.toMillis(1));
        VisitDatabase.insertVisit(context, yesterday, 0, "L1", "駅前カフェ", 35.0, 139.0, 0, 1, yesterday, 0);
        // The loader reads the visit cache, then asks the server, which answers nothing here.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        VisitLogPreLoader.getInstance().refreshIfStale(context);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!running.contains(thread)) {
                thread.join(10_000L);
            }
        }

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeckAdapter deck = new DeckAdapter();
        deck.addItem(new BubbleDayList(activity));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(deck);
        activity.setContentView(list);

        // The pager opens on today and lays out yesterday beside it.
        boolean shown = false;
        // This is the same polling as in the first test, but it searches the whole list by text,
        // because the visit is on yesterday's page and not under a known view id.
        for (int i = 0; i < 50 && !shown; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            shown = shows(list, "駅前カフェ");
        }
        assertTrue(shown);
    }

    @Test
    public void aBubblesImageIsDrawnOverItsBackground() {
        Context context = RuntimeEnvironment.getApplication();
        View item = LayoutInflater.from(context).inflate(R.layout.bgm_tab_pager_bubble_item, null);
        BubbleImageView bubble = item.findViewById(R.id.image);
        Bitmap image = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // The description lets the canvas's recorded description name this bitmap when it is
        // drawn.
        shadowOf(image).setDescription("bubble image");
        bubble.setImageBitmap(image);
        bubble.layout(0, 0, 40, 40);

        Canvas canvas = new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        bubble.draw(canvas);
        String drawn = shadowOf(canvas).getDescription();
        // Robolectric records draw calls as text. The fill must appear and must come before the
        // image, so the background ends up under the picture. Passing the whole description as the
        // message shows it when the test fails.
        assertTrue(drawn, drawn.contains("draw color"));
        assertTrue(drawn, drawn.indexOf("draw color") < drawn.indexOf("bubble image"));
    }

    /**
     * This is a depth-first search that stops at the first TextView whose text contains the
     * string. It returns false for a leaf that is not a TextView and for an empty group.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
