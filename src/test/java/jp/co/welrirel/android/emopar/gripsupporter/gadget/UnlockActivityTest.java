/*
 * Starts UnlockActivity from intents built by DelayedIntentSender and moves the paused main looper
 * forward by fixed times, so that delayed work runs. The first test locks the keyguard and forces
 * the unlock, checks that the activity neither finishes nor starts anything while waiting, then
 * sends the local user-present action and expects the activity to finish and to start the target.
 * The second test gives no target and expects the activity only to finish.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.fortunetelling.FortuneRankingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A gadget's target that needs the unlock waits, when forced, for the user to be present and then
 * opens; without a target the screen only closes.
 */
@RunWith(RobolectricTestRunner.class)
public class UnlockActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static void idle(long millis) {
        // idleFor runs only the tasks that fall due within the given time, so the waits of 300 and
        // 600 ms bound what may have happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void forcedUnlockOpensTheTargetWhenTheUserIsPresent() {
        // The keyguard is locked, so the activity must wait rather than open the target at once.
        shadowOf(context.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        Intent target = new Intent(context, FortuneRankingActivity.class);
        Intent start = DelayedIntentSender.createTypedDelayedIntent(context, target, "FortuneTelling", "3位", true, true, "gadget");
        assertEquals(UnlockActivity.class.getName(), start.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(UnlockActivity.class, start).setup().get();
        idle(300);
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The user-present signal comes through LocalBroadcastManager under the app's own action,
        // not as a system broadcast.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("jp.co.welrirel.android.emopa.action.local.USER_PRESENT"));
        idle(300);
        assertTrue(activity.isFinishing());
        assertEquals(FortuneRankingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutATargetItOnlyCloses() {
        // The keyguard is left unlocked and the target is null, and 600 ms is allowed for the
        // activity to close itself.
        Intent start = DelayedIntentSender.createSimpleDelayedIntent(context, null, "FortuneTelling", "3位", true);
        Activity activity = Robolectric.buildActivity(UnlockActivity.class, start).setup().get();
        idle(600);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
