/*
 * Checks that StartupProgressManager reports a fresh install as unfinished, and treats an agreed
 * policy with no stored progress as finished. It also checks that writing a lower progress
 * afterwards does not undo that.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.settings.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The startup progress that the launcher routes by: a new user is unfinished until agreement. */
@RunWith(RobolectricTestRunner.class)
public class StartupProgressManagerTest {
    /**
     * Robolectric gives each test a fresh application, so the preferences start empty.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void agreedPolicyWithoutProgressCountsAsFinishedAndProgressNeverMovesBack() {
        assertFalse(StartupProgressManager.isFinished(context));
        new PreferenceStore(context).agreeToPolicy();
        assertTrue(StartupProgressManager.isFinished(context));
        assertEquals(StartupProgress.PROGRESS_FINISH_STARTUP, StartupProgressManager.Companion.getProgress(context));
        // Writing PROGRESS_NONE after the finish still leaves isFinished true.
        StartupProgressManager.setProgress(context, StartupProgress.PROGRESS_NONE);
        assertTrue(StartupProgressManager.isFinished(context));
    }
}
