/*
 * Both tests reset ConsentPreferenceManager's static instance by reflection and register their own
 * topics before building SettingTopicsTopActivity, because the top screen's list depends on what
 * is registered. The first test registers one topic to check that one group yields one entry. It
 * then checks that clicking that entry, or naming the group in KEY_JUMP, starts
 * SettingTopicsActivity with the group's id in the title extra. The second test registers the full
 * PlannerSettings set and follows a jump intent into the genre screen to check its title and first
 * entry.
 */
package jp.co.welrirel.android.emopar.preference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.brain.config.PlannerSettings;
import app.consent.ConsentPreferenceFactory;
import app.consent.ConsentPreferenceManager;
import jp.co.welrirel.android.emopar.R;

/**
 * The topics settings' top (opened from the deck's snackbar and the news cards' menus) lists the
 * topics groups and opens the chosen group's settings; a group named in KEY_JUMP opens at once.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingTopicsTopActivityTest {

    @Test
    public void topListsTheGroupsAndOpensTheChosenOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The consent manager keeps its first caller's context; each test has a new application.
        Field instance = ConsentPreferenceManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Null makes the next getInstance call build a manager for this test's application.
        instance.set(null, null);
        Map topics = new LinkedHashMap();
        topics.put("walk", ConsentPreferenceFactory.createPreference(R.string.key_set_w, "preference_topics_walk",
                R.string.key_set_t, true, true, false, true, -1, -1));
        ConsentPreferenceManager.getInstance(app).register(topics);

        SettingTopicsTopActivity activity = Robolectric.buildActivity(SettingTopicsTopActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SettingTopicsTopActivity.TopicGroupsFragment fragment = (SettingTopicsTopActivity.TopicGroupsFragment)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // One registered topic in one group gives exactly one entry on the top screen.
        assertEquals(1, fragment.getPreferenceScreen().getPreferenceCount());
        Preference tv = fragment.getPreferenceScreen().getPreference(0);
        assertEquals(app.getString(R.string.key_set_t), tv.getTitle().toString());
        // Clicking the entry starts the group screen, passing the group's id as the title extra.
        tv.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingTopicsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(R.string.key_set_t, opened.getIntExtra("title", -1));

        // With KEY_JUMP set, setup alone starts the group screen, without any click.
        Intent jump = new Intent(app, SettingTopicsTopActivity.class).putExtra("KEY_JUMP", R.string.key_set_t);
        SettingTopicsTopActivity jumped = Robolectric.buildActivity(SettingTopicsTopActivity.class, jump).setup().get();
        // A default of -1 makes a missing title extra fail the check.
        assertEquals(R.string.key_set_t, shadowOf(jumped).getNextStartedActivity().getIntExtra("title", -1));
    }

    @Test
    public void localNewsMenuJumpsToTheLocalNewsGenres() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Field instance = ConsentPreferenceManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The whole PlannerSettings set is registered here so that the jump target's group has its
        // real topics.
        ConsentPreferenceManager.getInstance(app).register(PlannerSettings.buildPlannerSettings(app));

        // the group that LocalNewsViewHolder's genre menu names in KEY_JUMP
        Intent jump = new Intent(app, SettingTopicsTopActivity.class).putExtra("KEY_JUMP", 2131887796);
        SettingTopicsTopActivity top = Robolectric.buildActivity(SettingTopicsTopActivity.class, jump).setup().get();
        // The intent started by the top screen is reused unchanged to build the genre screen, so
        // it carries whatever extras the jump produced.
        SettingTopicsActivity genres = Robolectric.buildActivity(SettingTopicsActivity.class,
                shadowOf(top).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The title is compared with a literal string rather than a resource lookup.
        assertEquals("地域のニュース", genres.getTitle().toString());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                genres.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The first entry of the genre list must be the shop topic.
        assertEquals(app.getString(R.string.localnews_topic_shop),
                fragment.getPreferenceScreen().getPreference(0).getTitle().toString());
    }
}
