/*
 * Checks that the event information recommend screen is shown only once, and what its button does.
 * The test first clears the consent manager's singleton so that the next getInstance binds to this
 * test's application. It then registers one planner consent keyed by the EventInfoPlanner class
 * name and checks the show gate before and after the activity opens. Finally it clicks the button
 * and checks the stored preference, the toast and that the activity finishes.
 */
package jp.co.welrirel.android.emopar.preference.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import androidx.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import app.consent.ConsentPreferenceFactory;
import app.consent.ConsentPreferenceManager;
import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.planner.eventinfo.EventInfoPlanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The event information notice: shown once, and its button records the event planner's setting. */
@RunWith(RobolectricTestRunner.class)
public class UpdateNoticesTest {
    /**
     * Robolectric gives each test a fresh application, so registration, gate checks and preference
     * reads all use this one context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eventInfoNoticeIsShownOnceAndItsButtonSetsThePlannersConsent() throws Exception {
        // The consent manager keeps its first caller's context; each test has a new application.
        Field instance = ConsentPreferenceManager.class.getDeclaredField("instance");
        // getDeclaredField with setAccessible reaches the field whatever its declared access.
        instance.setAccessible(true);
        // For a static field the receiver argument is ignored, so this writes null into the
        // class-wide instance.
        instance.set(null, null);
        Map planners = new HashMap();
        // The key string given here is the same one read back after the click, so the two must
        // stay in step.
        planners.put(EventInfoPlanner.class.getName(), ConsentPreferenceFactory.createPreference(R.string.key_set_w,
                "preference_topics_eventinfo", R.string.key_set_t, false, false, false, true, -1, -1));
        ConsentPreferenceManager.getInstance(app).register(planners);
        // The registration above must come first, because the gate is read against the registered
        // consents.
        assertTrue(EventInfoTopicRecommendOnActivity.Companion.shouldShowRecommendOn(app));

        Activity activity = Robolectric.buildActivity(EventInfoTopicRecommendOnActivity.class).setup().get();
        // Opening the screen once is what closes the gate, so this check fails if the display no
        // longer records itself.
        assertFalse(EventInfoTopicRecommendOnActivity.Companion.shouldShowRecommendOn(app));
        activity.findViewById(R.id.button_disable).performClick();
        // The read defaults to false, so the check passes only if the click actually wrote true
        // under the key.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preference_topics_eventinfo", false));
        assertEquals(app.getString(R.string.string_event_info_recommend_off), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
