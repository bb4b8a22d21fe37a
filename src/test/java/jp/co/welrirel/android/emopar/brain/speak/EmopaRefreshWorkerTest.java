/*
 * Runs the refresh worker end to end with a WorkManager whose work runs inline. A previous version
 * is seeded in the default preferences. The test then checks that scheduleRefresh leaves one
 * delayed request under the package's refreshTimer tag. Separately it enqueues the same worker
 * with no delay and drains the main looper. Finally it checks that the run succeeded, wrote a
 * positive last_refresh_time to the external_module preferences, and turned the enable preference
 * on.
 */
package jp.co.welrirel.android.emopar.brain.speak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.preference.PreferenceManager;
import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** After an app update the scheduled refresh restarts emopar once and records when it did. */
@RunWith(RobolectricTestRunner.class)
public class EmopaRefreshWorkerTest {

    @Test
    public void scheduledRunRefreshesAfterAnUpdate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Both executors call each Runnable directly, so enqueued work and the library's
        // bookkeeping finish inside the calling method instead of on background threads, and the
        // futures read below are already complete.
        Configuration config = new Configuration.Builder()
                .setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        // setDelegate replaces the instance that WorkManager.getInstance returns, so the worker's
        // own scheduling and the test's queries both go through this inline configuration.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config,
                new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        // A version recorded before this one: the app was updated.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("preference_previous_version", 12345).commit();

        // The callers' request waits out its random delay; the run itself is the same worker
        // enqueued without one.
        EmopaRefreshWorker.scheduleRefresh(context);
        List<WorkInfo> infos = WorkManager.getInstance(context)
                .getWorkInfosByTag(context.getPackageName() + ":refreshTimer").get();
        // Exactly one request carries the tag; a second scheduling path adding its own would make
        // this two.
        assertEquals(1, infos.size());
        // The scheduled request is still waiting out its delay, so it has not run or succeeded.
        assertEquals(WorkInfo.State.ENQUEUED, infos.get(0).getState());
        OneTimeWorkRequest run = OneTimeWorkRequest.from(EmopaRefreshWorker.class);
        WorkManager.getInstance(context).enqueue(run);
        // Delivers anything the run posted to the main thread before the results are read.
        ShadowLooper.idleMainLooper();

        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(context).getWorkInfoById(run.getId()).get().getState());
        // The default of 0 means a run that never stored the time fails this check.
        assertTrue(context.getSharedPreferences("external_module", Context.MODE_PRIVATE)
                .getLong("last_refresh_time", 0) > 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("preference_emopar_enable", false));
    }
}
