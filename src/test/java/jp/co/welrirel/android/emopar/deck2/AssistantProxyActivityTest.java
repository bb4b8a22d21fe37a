/*
 * Tests how AssistantProxyActivity routes ACTION_ASSIST. The activity is built only as far as
 * create, since the routing happens there. A first instance without the policy-agreement
 * preference must start StartupTutorialActivity. After the preference is committed as true, a
 * second instance must start BrivaTecActivity2 with FLAG_ACTIVITY_CLEAR_TASK set.
 */
package jp.co.welrirel.android.emopar.deck2;

import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import jp.co.welrirel.android.emopar.startup.StartupTutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The assistant button opens the lock-screen deck once the policy is agreed, else the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class AssistantProxyActivityTest {

    @Test
    public void assistIntentOpensTheTutorialUntilThePolicyIsAgreedThenTheDeck() {
        Context context = RuntimeEnvironment.getApplication();
        Intent assist = new Intent(Intent.ACTION_ASSIST);
        AssistantProxyActivity first = Robolectric.buildActivity(AssistantProxyActivity.class, assist).create().get();
        assertEquals(StartupTutorialActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("preference_acceptable_policy_agreement", true).commit();
        AssistantProxyActivity agreed = Robolectric.buildActivity(AssistantProxyActivity.class, assist).create().get();
        Intent deck = shadowOf(agreed).getNextStartedActivity();
        assertEquals(BrivaTecActivity2.class.getName(), deck.getComponent().getClassName());
        // Bitwise test for one flag; other flags may be set alongside it.
        assertTrue((deck.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
