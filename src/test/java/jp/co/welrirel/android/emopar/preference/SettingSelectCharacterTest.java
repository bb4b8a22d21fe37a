/*
 * Tests character selection: it registers three characters in the shared CharacterStore, builds
 * SettingSelectCharacterActivity, picks a row and checks that the store's current package becomes
 * the picked one once the activity is paused. The list fills asynchronously, so await alternates
 * draining the main looper with real sleeps until the RecyclerView has laid out its rows. A second
 * test leaves the policy agreement unset and expects the screen to finish at once and send the
 * user to the settings top.
 */
package jp.co.welrirel.android.emopar.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.character.CharacterFile;
import app.character.NamePair;
import app.character.ScenarioConfig;
import app.character.TtsSettings;
import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.emopar.brain.character.CharacterStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The character choice: it lists the stored characters, and the row picked is the current one once the screen is left. */
@RunWith(RobolectricTestRunner.class)
public class SettingSelectCharacterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Tries up to 100 rounds of an idle followed by a 50 ms sleep, about 5 seconds in all, and
     * returns quietly on timeout so the caller's assert reports the failure.
     */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void pickedCharacterBecomesCurrentOnLeaving() throws Exception {
        CharacterStore store = CharacterRepositoryProvider.getInstance(app);
        String[][] names = {{"emo", "エモ"}, {"saquo", "サクオ"}, {"tsubuta", "ツブタ"}};
        for (String[] name : names) {
            // Each character gets the same one-byte sound file and voice settings; only the
            // package id and display name differ.
            store.registerCharacter(new ScenarioConfig(name[0], new NamePair(name[1], name[0]),
                    new CharacterFile("pre_se.aac", new byte[] {1}), new TtsSettings("Female", 100, 100), "default"));
        }
        // The first one registered, emo, is current before the screen opens, which is what the
        // ticked row below relies on.
        assertEquals("emo", store.getCurrentPackage());
        // The policy agreement must be stored, or the screen leaves for the settings top as the
        // second test shows.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("preference_acceptable_policy_agreement", true).commit();

        ActivityController<SettingSelectCharacterActivity> controller =
                Robolectric.buildActivity(SettingSelectCharacterActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.character_view);
        // Waits for five attached children, not just five adapter items, because the rows are
        // searched among the laid-out child views.
        await(() -> list.getAdapter() != null && list.getChildCount() == 5);
        // A header, the three characters, the header of the (empty) light list.
        assertEquals(5, list.getAdapter().getItemCount());
        // Finds the サクオ row and, on the way, checks that the current character's row, エモ, is
        // ticked.
        SettingCharacterSelectionItem saquo = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof SettingCharacterSelectionItem
                    && ((SettingCharacterSelectionItem) row).nameText.getText().toString().equals("サクオ")) {
                saquo = (SettingCharacterSelectionItem) row;
            } else if (row instanceof SettingCharacterSelectionItem
                    && ((SettingCharacterSelectionItem) row).nameText.getText().toString().equals("エモ")) {
                assertTrue(((SettingCharacterSelectionItem) row).isChecked());
            }
        }
        // The click goes to the row's container view; the looper is then idled so the click
        // handling runs.
        saquo.container.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Pausing is where the test expects the choice to be saved; the store is polled afterwards
        // because the write may complete off the main thread.
        controller.pause();
        await(() -> "saquo".equals(store.getCurrentPackage()));
        assertEquals("saquo", store.getCurrentPackage());
    }

    @Test
    public void withoutThePolicyAgreedItSendsToTheSettingsTop() {
        // With no agreement stored, setup alone ends the activity; the started intent is recorded
        // on the application shadow.
        SettingSelectCharacterActivity activity = Robolectric.buildActivity(SettingSelectCharacterActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(EmoparSettingActivity.class.getName(), next.getComponent().getClassName());
    }
}
