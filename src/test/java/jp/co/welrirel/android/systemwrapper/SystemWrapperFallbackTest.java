/*
 * Checks the wrappers' behaviour under Robolectric, where neither the maker's system service nor
 * its framework library is present. Property reads fall back to the platform, the durable file
 * path is null, and the edition checks report a lite, next-lite edition.
 */
package jp.co.welrirel.android.systemwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * On a phone without the maker's system service and framework library the wrappers take their
 * fallback paths: platform properties, no durable file, and a lite edition.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemWrapperFallbackTest {

    @Test
    public void propertiesComeFromThePlatform() {
        Context context = RuntimeEnvironment.getApplication();
        // The library check is expected to fail, and the service lookup to give null.
        assertFalse(SystemServiceManager.checkLibraryAvailable(context));
        assertNull(SystemServiceManager.getService());
        // Read through the wrapper, ro.product.device must equal the Build.DEVICE value.
        assertEquals(Build.DEVICE, SystemPropertyReader.getString("ro.product.device"));
        // A property that is never set yields the given default, 7.
        assertEquals(7, SystemPropertyReader.getInt(context, "persist.emopar.unset", 7));
    }

    @Test
    public void editionIsNextLiteWithoutTheLibrary() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(DurableFileHelper.getDurableFilePath(context));
        // With no library the edition version is 0, and the test expects that to count as lite and
        // next-lite but not standard.
        assertEquals(0, EditionUtility.getVersion());
        assertTrue(EditionUtility.isNextLiteEdition(context));
        assertTrue(EditionUtility.isLiteEdition(context));
        assertFalse(EditionUtility.isStandardEdition(context));
    }
}
