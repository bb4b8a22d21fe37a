/*
 * Tests the consent gate on the default shared preferences. The factory builds a
 * ConsentPreference, applyDefaults sets or migrates its stored state, and the setters move it to
 * fully agreed. The entries that getItems returns show that state as checked or unchecked. A
 * merger test checks that TopicPreferenceMerger keeps a linked user's own switch choice.
 */
package app.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.brain.config.TopicPreferenceMerger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The consent gate: an entry counts as agreed only once the user has agreed and turned it on. */
@RunWith(RobolectricTestRunner.class)
public class ConsentPreferenceTest {

  private final Context context = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

  @Test
  public void newUserIsNotAgreedUntilAgreeing() {
    ConsentPreference consent =
        ConsentPreferenceFactory.createSingleWithOrder(7, "topic_weather", 3, false, false, false, 5, 9);
    consent.applyDefaults(context);
    assertTrue(consent.isDisagreed(prefs));
    ConsentItem item = (ConsentItem) consent.getItems(prefs).get(0);
    assertFalse(item.isChecked());

    // The agree state, the re-agreement and the agreement are all set before isFullyAgreed is
    // asserted. The item is fetched again so that it reflects the new state.
    consent.setAgreeState(prefs, true);
    consent.setReagreed(prefs, true);
    consent.setAgreed(prefs, true);
    item = (ConsentItem) consent.getItems(prefs).get(0);
    assertTrue(consent.isFullyAgreed(prefs));
    assertTrue(item.isChecked());
    assertEquals("topic_weather", item.getKey());
    assertEquals(7, item.getTitleResId());
  }

  @Test
  public void legacyAgreementIsMigratedOnce() {
    // An older per-key flag marks the entry agreed when applyDefaults first runs.
    prefs.edit().putBoolean("topic_news_agreed", true).apply();
    ConsentPreference consent = ConsentPreferenceFactory.createSingle(1, "topic_news", 3, false, false, false);
    consent.applyDefaults(context);
    assertTrue(consent.isAgreed(prefs));

    consent.setAgreeState(prefs, false);
    // A second applyDefaults leaves the cleared agreement as it is, so the old flag is migrated
    // only once.
    consent.applyDefaults(context);
    assertFalse(consent.isAgreed(prefs));
  }

  @Test
  public void linkedUsersMoreTalkChoiceSurvivesTheNextMerge() {
    prefs.edit().putBoolean("preference_appliance_linked", true).commit();
    TopicPreferenceMerger.mergeKikipaPreferences(context);
    // Each getBoolean default is the opposite of the expected value, so a missing key also fails
    // the check.
    assertTrue(prefs.getBoolean("preference_greet_more_talk_dftoff", false));

    prefs.edit().putBoolean("preference_greet_more_talk_dftoff", false).commit();
    // The user's choice to turn the switch off survives a second merge.
    TopicPreferenceMerger.mergeKikipaPreferences(context);
    assertFalse(prefs.getBoolean("preference_greet_more_talk_dftoff", true));
  }
}
