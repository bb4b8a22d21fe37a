/*
 * Covers the topics screen, the terms-of-use screen and the TV area screen. Before every test, the
 * @Before step clears ConsentPreferenceManager's static instance by reflection and registers two
 * topics. The registered map is the content of the topics screen: both topics share the key_set_t
 * group, whose id the activity receives as its title extra, and they differ in a single flag
 * passed to createPreference. The tests click preferences, menu items and buttons, then read the
 * results from default shared preferences, the consent manager or TvAreaHelper.
 */
package jp.co.welrirel.android.emopar.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import app.consent.ConsentPreferenceFactory;
import app.consent.ConsentPreferenceManager;
import app.db.TvAreaHelper;
import jp.co.welrirel.android.emopar.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The topics settings, their TV area and the terms of use that their consent dialog opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingTopicsTest {
    /**
     * Passed to the consent manager as its context, and used to read strings and default shared
     * preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void registerTopics() throws Exception {
        // The consent manager keeps its first caller's context; each test has a new application.
        Field instance = ConsentPreferenceManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field to null makes the next getInstance call build a manager bound
        // to this test's application.
        instance.set(null, null);
        // A LinkedHashMap keeps insertion order, so walk is registered before status.
        Map topics = new LinkedHashMap();
        topics.put("walk", ConsentPreferenceFactory.createPreference(R.string.key_set_w, "preference_topics_walk",
                R.string.key_set_t, true, true, false, true, -1, -1));
        // The status topic differs from walk only in the fifth argument, and it is the topic that
        // asks for consent when clicked below.
        topics.put("status", ConsentPreferenceFactory.createPreference(R.string.key_set_s, "preference_topics_status",
                R.string.key_set_t, true, false, false, true, -1, -1));
        ConsentPreferenceManager.getInstance(app).register(topics);
    }

    @Test
    public void topicsScreenListsItsGroupAndAsksConsentBeforeCheckingAnUnagreedTopic() {
        // The title extra is a string resource id. The activity is expected to show that string as
        // its title and to list the topics registered under that group.
        Intent intent = new Intent(app, SettingTopicsActivity.class).putExtra("title", R.string.key_set_t);
        SettingTopicsActivity activity = Robolectric.buildActivity(SettingTopicsActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.key_set_t), activity.getTitle().toString());
        SettingTopicsActivity.TopicsPreferenceFragment fragment = (SettingTopicsActivity.TopicsPreferenceFragment)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        CheckBoxPreference walk = fragment.findPreference("preference_topics_walk");
        CheckBoxPreference status = fragment.findPreference("preference_topics_status");
        assertEquals(app.getString(R.string.key_set_w), walk.getTitle().toString());

        // Clicking the status topic is expected to leave it unchecked and to add the
        // reConsentDialog child fragment instead of turning it on.
        status.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(status.isChecked());
        assertNotNull(fragment.getChildFragmentManager().findFragmentByTag("reConsentDialog"));

        // Walk is cleared first so the all-select menu item has something to change. The result is
        // checked both on the preference and in default shared preferences under the same key.
        walk.setChecked(false);
        shadowOf(activity).clickMenuItem(R.id.menu_topics_all_select);
        assertTrue(walk.isChecked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preference_topics_walk", false));
    }

    @Test
    public void topicsScreenWithoutATopicCloses() {
        // Without a title extra there is no group to show, and the activity is expected to finish
        // during setup.
        assertTrue(Robolectric.buildActivity(SettingTopicsActivity.class).setup().get().isFinishing());
    }

    @Test
    public void termsOfUseAgreementRecordsThePolicyAndEveryConsent() {
        Activity activity = Robolectric.buildActivity(SettingAcceptablePolicyActivity.class).setup().get();
        // One click on the agree button is expected to record the policy flag, clear every pending
        // consent and finish the activity.
        activity.findViewById(R.id.policy_agree_button).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preference_acceptable_policy_agreement", false));
        assertFalse(ConsentPreferenceManager.getInstance(app).hasNotAgreed());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tvAreaChoiceBecomesTheRankingArea() {
        // The shared data provider trusts a debuggable build; the release key is not at hand here.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        SettingTopicsTVArea activity = Robolectric.buildActivity(SettingTopicsTVArea.class).setup().get();
        SettingTopicsTVArea.AreaFragment fragment = (SettingTopicsTVArea.AreaFragment)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The list starts at auto. A return of true from the change listener means the choice was
        // accepted, and TvAreaHelper then reports it as the default ranking area.
        ListPreference area = fragment.findPreference("preference_tv_area");
        assertEquals("auto", area.getValue());
        assertTrue(area.callChangeListener("kansai"));
        assertEquals("kansai", TvAreaHelper.getDefaultRankingArea(app));
    }
}
