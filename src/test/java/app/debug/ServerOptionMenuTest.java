/*
 * Checks the debug server menu: its dialog has 20 entries, the first entry's label names the news
 * server in use, and tapping that entry flips NewsDownload.useTestServer and shows a toast naming
 * the server now chosen.
 */
package app.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.download3.NewsDownload;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerOptionMenuTest {

    @Test
    public void tappingAnOptionSwitchesItsServerAndSaysSo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The flag is static and shared with other tests, so its starting value is read here and
        // used to build both expected labels.
        boolean before = NewsDownload.useTestServer;
        new ServerOptionMenu().showOptionDialog(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(20, dialog.getListView().getAdapter().getCount());
        assertEquals("ニュース: " + (before ? "検証用" : "商用"), dialog.getListView().getAdapter().getItem(0));

        shadowOf(dialog).clickOnItem(0);
        // The toast is read only after the main looper is idled, so anything the click posts there
        // has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(!before, NewsDownload.useTestServer);
        assertEquals("ニュース取得先を \"" + (before ? "商用" : "検証用") + "\" サーバにしました",
                ShadowToast.getTextOfLatestToast());
        // Puts the shared flag back for later tests; this line is not reached if an assertion
        // above fails.
        NewsDownload.useTestServer = before;
    }
}
