package app.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The startup loader's question: is a listed module still to be installed, and can it be? */
@RunWith(RobolectricTestRunner.class)
public class ExternalFileExtractorTest {

    @Test
    public void anniversaryDataIsPendingUntilItsArchiveInstalls() {
        Context context = RuntimeEnvironment.getApplication();
        // The anniversary provider trusts a debuggable build; the release key is not at hand here.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ExternalFileExtractor extractor = ExternalFileExtractor.getInstance(context);
        assertTrue(extractor.hasModule("ANNIVERSARY_VERSION"));
        assertFalse(extractor.hasModule("NO_SUCH_VERSION"));
        // No archive ships with this build, so the install fails and the module stays pending.
        assertEquals(-1, extractor.extractModules(Collections.singletonList("ANNIVERSARY_VERSION")));
        assertTrue(extractor.hasModule("ANNIVERSARY_VERSION"));
    }
}
