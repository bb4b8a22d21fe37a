/*
 * Tests DelayedIntentSender, which wraps a gadget's target intent in an intent for
 * DelayedIntentActivity, and that activity, which opens the target. The first test checks that an
 * unresolvable target gives null, and that a resolvable one starts its target and finishes the
 * activity in between. The second builds two pending intents in turn and checks that the first
 * still carries its own name and wrapped target after the second is made. Both tests store
 * preference_live_effect_mode as 1 with commit() before calling the sender.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.fortunetelling.FortuneRankingActivity;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.fortunetelling.FortuneTellingSettingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A tapped gadget goes through DelayedIntentActivity, which opens the gadget's target and closes;
 * a target that nothing on the device handles gets no tap intent at all.
 */
@RunWith(RobolectricTestRunner.class)
public class DelayedIntentActivityTest {

    @Test
    public void opensTheGadgetTargetAndCloses() {
        Context context = RuntimeEnvironment.getApplication();
        // With the live effect on, this edition needs no unlock screen in between.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("preference_live_effect_mode", 1).commit();
        // No activity resolves this action, so the sender returns null instead of a tap intent.
        assertNull(DelayedIntentSender.createDelayedIntent(context, new Intent("jp.co.example.NO_SUCH_SCREEN"),
                "FortuneTelling", "3位", null, null, false));

        Intent start = DelayedIntentSender.createDelayedIntent(context, new Intent(context, FortuneRankingActivity.class),
                "FortuneTelling", "3位", null, null, false);
        // The returned intent points at DelayedIntentActivity, not at the target directly.
        assertEquals(DelayedIntentActivity.class.getName(), start.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(DelayedIntentActivity.class, start).setup().get();
        // getNextStartedActivity returns the start made while the activity was set up, which is
        // the wrapped target.
        assertEquals(FortuneRankingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEarlierGadgetKeepsItsOwnTarget() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("preference_live_effect_mode", 1).commit();
        PendingIntent ranking = DelayedIntentSender.createPendingIntent(context, new Intent(context, FortuneRankingActivity.class),
                "FortuneTelling", "3位", null, null);
        // This second pending intent has another target and name. Its result is unused; only its
        // effect on the first one is checked.
        DelayedIntentSender.createPendingIntent(context, new Intent(context, FortuneTellingSettingActivity.class),
                "FortuneTellingSetting", "設定", null, null);

        // Tapping the first gadget still opens its own screen.
        Intent tapped = shadowOf(ranking).getSavedIntent();
        // The saved intent carries the gadget name under "name" and the wrapped target under
        // "intent".
        assertEquals("FortuneTelling", tapped.getStringExtra("name"));
        assertEquals(FortuneRankingActivity.class.getName(),
                ((Intent) tapped.getParcelableExtra("intent")).getComponent().getClassName());
    }
}
