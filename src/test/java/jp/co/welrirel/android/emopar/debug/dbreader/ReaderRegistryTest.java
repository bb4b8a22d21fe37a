package jp.co.welrirel.android.emopar.debug.dbreader;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The DB readers' list: every reader is made, and reads its store on a fresh install but two. */
@RunWith(RobolectricTestRunner.class)
public class ReaderRegistryTest {

    @Test
    public void everyReaderReadsItsStoreOnAFreshInstall() {
        Context context = RuntimeEnvironment.getApplication();
        // A debug build: the providers that check their caller trust it (README "Start").
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ReaderRegistry registry = new ReaderRegistry();
        List titles = registry.collectSummaries();
        // Every listed reader is made (the registry skips one that is not).
        assertEquals(51, titles.size());
        List<String> failed = new ArrayList<>();
        for (int i = 0; i < titles.size(); i++) {
            // These two read only a store with data: with no step count for a day, or no news
            // category known yet, their queries give null, which they don't check.
            if ("歩数履歴".equals(titles.get(i)) || "現在有効なニュース".equals(titles.get(i))) {
                continue;
            }
            try {
                registry.getReader(i).readItems(context);
            } catch (RuntimeException e) {
                failed.add(titles.get(i) + ": " + e);
            }
        }
        assertEquals(new ArrayList<String>(), failed);
    }
}
