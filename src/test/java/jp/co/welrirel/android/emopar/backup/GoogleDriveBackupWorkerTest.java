/*
 * Checks that running the backup worker once, with the backup off as the test name has it, cancels
 * the periodic backup that scheduleBackup enqueues. WorkManager is replaced by an instance whose
 * executors run every task inline on the calling thread. Enqueueing and running work therefore
 * finish before the next line. The test schedules the backup, runs a one-time request of the same
 * worker class, and reads back both requests' states.
 */
package jp.co.welrirel.android.emopar.backup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.pm.ApplicationInfo;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The daily Drive backup that the service start schedules: a run with the backup switched off
 * stops the schedule.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveBackupWorkerTest {

    @Test
    public void aRunWithTheBackupOffStopsTheSchedule() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // The shared data provider trusts a debuggable build; the release key is not at hand here.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The worker's run is given both permissions and one account of the com.google type in the
        // shadow AccountManager, so it meets them present.
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(context)).addAccount(new Account("hana@example.com", "com.google"));
        // Both executors run each Runnable directly on the calling thread. That makes
        // scheduleBackup and enqueue complete synchronously, so the states can be asserted at
        // once.
        Configuration config = new Configuration.Builder()
                .setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        // setDelegate makes WorkManager.getInstance return this inline-executing instance.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config,
                new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        WorkManager workManager = WorkManager.getInstance(context);
        // The tag must match the one scheduleBackup attaches: the package name plus
        // ":GoogleDriveBackupTimer". get(0) takes the first request listed under that tag.
        String tag = context.getPackageName() + ":GoogleDriveBackupTimer";

        GoogleDriveBackupWorker.scheduleBackup(context);
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfosByTag(tag).get().get(0).getState());
        OneTimeWorkRequest run = OneTimeWorkRequest.from(GoogleDriveBackupWorker.class);
        workManager.enqueue(run);
        // Idling the main looper delivers anything the run posted there before the states are
        // read.
        ShadowLooper.idleMainLooper();

        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(run.getId()).get().getState());
        // The scheduled request under the tag, ENQUEUED before the run, must now read CANCELLED.
        assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfosByTag(tag).get().get(0).getState());
    }
}
