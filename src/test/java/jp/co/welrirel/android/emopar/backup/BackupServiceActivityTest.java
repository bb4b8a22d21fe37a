package jp.co.welrirel.android.emopar.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The storage check before a backup: on this phone there is no SD card to ask access for. */
@RunWith(RobolectricTestRunner.class)
public class BackupServiceActivityTest {
    @Test
    public void withoutSdCardItFinishesWithOk() {
        Activity activity = Robolectric.buildActivity(BackupServiceActivity.class).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
