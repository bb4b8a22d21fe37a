/*
 * Runs LiteGadgetViewer end to end: it turns on the live effect mode in the default shared
 * preferences, attaches the viewer and shows one gadget whose tap intent views a web page. It then
 * speaks that gadget twice, taps its layout twice and broadcasts the unlock. The main looper is
 * idled after each step so that work the viewer posts runs before the next step reads its result.
 * The gadget's window is found through the shadow window manager, and the test passes when the
 * next started activity carries the page's URI.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import app.brain.SpeakDisplayConnector;
import jp.co.welrirel.android.emopar.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * In the live effect mode the spoken gadget shows as the lite gadget: tapped twice, it opens the
 * gadget's page once the phone is unlocked.
 */
@RunWith(RobolectricTestRunner.class)
public class LiteGadgetViewerTest {

    @Test
    public void secondTapOnAGadgetSpokenAgainOpensItsPageAfterUnlock() {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the mode is stored before the viewer is built on the
        // next line.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("preference_live_effect_mode", 1).commit();
        LiteGadgetViewer viewer = new LiteGadgetViewer(context, new SpeakDisplayConnector(context));
        viewer.onAttach();
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/weather"));
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_lite_gadget);
        // The RemoteViews use the lite gadget layout so that R.id.lite_gadget_layout can be found
        // in the shown window later; every content argument after the tap intent is null.
        viewer.onShowGadget(0, new GadgetContents(views,
                PendingIntent.getActivity(context, 0, page, PendingIntent.FLAG_IMMUTABLE),
                null, null, null, null, null, null), GadgetViewer.ShowReason.SPEAK, null);

        // The gadget is spoken while it is still showing from the first time.
        viewer.onStartSpeak();
        shadowOf(Looper.getMainLooper()).idle();
        viewer.onStartSpeak();
        shadowOf(Looper.getMainLooper()).idle();

        List<View> shown = ((ShadowWindowManagerImpl) Shadow.extract(
                context.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The last view the window manager holds is taken as the gadget's window; if no window was
        // added, the list is empty and this index throws.
        View gadget = shown.get(shown.size() - 1).findViewById(R.id.lite_gadget_layout);
        gadget.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        gadget.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The unlock reaches the viewer as a system ACTION_USER_PRESENT broadcast, and only after
        // both taps.
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A missing launch is mapped to null data, so it fails as an assertion mismatch rather
        // than as a NullPointerException.
        assertEquals(page.getData(), started == null ? null : started.getData());
    }
}
