/*
 * Robolectric tests that build each startup try activity with setup() and check how it ends. The
 * emo memo and TormeVan pages close on their finish_button. The Kikipa page's fragment shows a
 * permission rationale dialog, and cancelling that dialog closes the activity.
 */
package jp.co.welrirel.android.emopar.startup;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.permission.dialog.PermissionRationaleFragment;
import jp.co.welrirel.android.emopar.R;
import onboarding.KikipaStartupFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The try screens of the startup part: each opens its page, and its button or a refusal closes it. */
@RunWith(RobolectricTestRunner.class)
public class StartupTryScreensTest {

    @Test
    public void emoMemoPageClosesWithItsButton() {
        StartupEmoMemoActivity activity =
                Robolectric.buildActivity(StartupEmoMemoActivity.class).setup().get();
        activity.findViewById(R.id.finish_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tormeVanPageShowsItsTextAndClosesWithItsButton() {
        StartupTormeVanActivity activity =
                Robolectric.buildActivity(StartupTormeVanActivity.class).setup().get();
        TextView title = activity.findViewById(R.id.page_title);
        // The page title must equal the tormevan_intro_title string before the button is pressed.
        assertEquals(activity.getString(R.string.tormevan_intro_title), title.getText().toString());
        activity.findViewById(R.id.finish_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void kikipaPageAsksForTheMicrophoneAndARefusalCloses() {
        StartupTryKikipaActivity activity =
                Robolectric.buildActivity(StartupTryKikipaActivity.class).setup().get();
        // Runs posted work so the fragment tagged "FRAGMENT" is attached and has shown its dialog
        // before the lookups.
        ShadowLooper.idleMainLooper();
        KikipaStartupFragment page = (KikipaStartupFragment)
                activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT");
        // The rationale lives in the page fragment's child fragment manager, not the activity's.
        DialogFragment rationale = (DialogFragment)
                page.getChildFragmentManager().findFragmentByTag("permissionRequestDialog");
        assertNotNull(rationale);
        assertTrue(rationale instanceof PermissionRationaleFragment);

        // Cancelling the dialog acts as the refusal; idling lets the cancel handling run before
        // isFinishing is checked.
        rationale.getDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
