/*
 * Drives WebInfoViewer through Robolectric's window manager shadow. prepare takes a URL (its
 * second argument is 0 throughout) and show adds the overlay window. The tests read back the views
 * the window manager holds and the URL the web view last loaded. The first test covers a second
 * page replacing the first and dismiss removing the window; the second covers how a geo URI
 * becomes a map page and when prepare refuses one.
 */
package app.gadget;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import jp.co.welrirel.android.emopar.gripsupporter.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The info overlay shows a gadget's page, takes the next gadget's page in its place, and fades out. */
@RunWith(RobolectricTestRunner.class)
public class WebInfoViewerTest {

    @Test
    public void aNewPageReplacesTheShownOneAndIsDismissed() {
        Context context = RuntimeEnvironment.getApplication();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        WebInfoViewer viewer = new WebInfoViewer(context);
        viewer.prepare("https://example.com/first", 0L);
        viewer.show();

        viewer.prepare("https://example.com/second", 0L);
        viewer.show();
        List<View> shown = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        // One window, not two: the second show takes the place of the first overlay instead of
        // stacking another.
        assertEquals(1, shown.size());
        WebView page = shown.get(0).findViewById(R.id.web_view);
        assertEquals("https://example.com/second", shadowOf(page).getLastLoadedUrl());

        viewer.dismiss();
        // The removal follows the fade on the main looper, so a second of looper time must pass
        // before the window list is empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().isEmpty());
    }

    /** A geo uri without a label opens the map at its point; one without a query shows nothing. */
    @Test
    public void aGeoUriWithoutLabelOrQueryDoesNotCrashThePrepare() {
        Context context = RuntimeEnvironment.getApplication();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        WebInfoViewer viewer = new WebInfoViewer(context);
        viewer.prepare("geo:0,0?q=35.6,139.7", 0L);
        viewer.show();
        List<View> shown = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        WebView page = shown.get(0).findViewById(R.id.web_view);
        // The coordinates from the q parameter go into ll, and with no label q is left empty.
        assertEquals("https://maps.google.com/maps?ll=35.6,139.7&q=", shadowOf(page).getLastLoadedUrl());

        viewer.prepare("geo:35.6,139.7", 0L);
        // With no query at all, prepare leaves the viewer unprepared instead of throwing.
        assertFalse(viewer.isPrepared());
    }
}
