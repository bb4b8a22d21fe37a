/*
 * Tests NvLogViewerActivity against EmopaLog_ files in the app's files directory. With no file
 * present it expects an alert. After two files are written it opens the viewer again and expects
 * the pager on page 1, with the second file's name as the title. Page contents load
 * asynchronously, so the test polls the pager's ListView children until one holds two lines. It
 * then checks that each line is shown prefixed with its zero-based index.
 */
package jp.co.welrirel.android.emopar.debug;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;

import jp.co.welrirel.android.emopar.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NvLogViewerActivityTest {

    @Test
    public void showsTheLinesOfTheLastLogFile() throws Exception {
        // No log file yet: the screen says so in a dialog.
        Activity empty = Robolectric.buildActivity(NvLogViewerActivity.class).setup().get();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        // The files directory comes from the first activity so the files land where the second
        // instance reads them.
        File dir = empty.getFilesDir();
        try (FileWriter w = new FileWriter(new File(dir, "EmopaLog_20260101.txt"))) {
            w.write("old\n");
        }
        try (FileWriter w = new FileWriter(new File(dir, "EmopaLog_20260102.txt"))) {
            w.write("SCREEN_ON\nLocation,35.0,135.0\n");
        }
        Activity activity = Robolectric.buildActivity(NvLogViewerActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        // Two files give pages 0 and 1; the viewer is expected to open on the second, the file
        // named in the title.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("EmopaLog_20260102.txt", activity.getTitle().toString());
        ListView list = null;
        // At most 100 rounds of a 20 ms sleep plus a main-looper idle, about two seconds; if no
        // page ever reaches two lines, list stays null and the check below throws
        // NullPointerException.
        for (int i = 0; i < 100 && list == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            for (int c = 0; c < pager.getChildCount(); c++) {
                // The cast expects every page view in the pager to be a ListView.
                ListView page = (ListView) pager.getChildAt(c);
                // Two items match the later file's two lines; the other file's page has one.
                if (page.getAdapter().getCount() == 2) {
                    list = page;
                }
            }
        }
        assertEquals(2, list.getAdapter().getCount());
        // Index 1 is the second line, shown as its zero-based index, a colon and the raw text.
        assertEquals("1 : Location,35.0,135.0", list.getAdapter().getItem(1));
    }
}
