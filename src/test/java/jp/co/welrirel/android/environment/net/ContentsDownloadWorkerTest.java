/*
 * Sets up a WorkManager that runs work inline and schedules one stubbed download job through
 * ContentsDownloadManager. It checks that scheduling queues a delayed backup request under the
 * package's tag. It then runs ContentsDownloadWorker directly and checks four things: the run
 * succeeds, the due job is fired, the queued backup is cancelled and one recovery row is written
 * to the error history. The default time zone is changed for the test and restored in finally.
 */
package jp.co.welrirel.android.environment.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import app.download2.ContentDownloadJob;
import app.download2.ContentsDownloadManager;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.environment.db.data.ErrorHistoryData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The backup of the download alarm: its delayed request, and its run, which fires the due jobs. */
@RunWith(RobolectricTestRunner.class)
public class ContentsDownloadWorkerTest {

    @Test
    public void delayedRequestRunsTheDueDownloadsAndRecordsTheRecovery() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The manager holds its jobs back in the first minutes of 02:00 and 05:00 local time.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
        // Saved here and restored in finally, because the default zone is shared by the whole
        // process.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(hour == 2 || hour == 5 ? "GMT+01:00" : "GMT"));
        // The error history provider trusts a debuggable build; the release key is not here.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Both executors run each task on the calling thread, so enqueued work has finished before
        // the next line reads its state.
        Configuration config = new Configuration.Builder()
                .setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        // Installed as the delegate, so every WorkManager.getInstance call below returns this
        // instance.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config,
                new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        // The tag carried by the backup request.
        String tag = context.getPackageName() + ":contentsDownloadTimer";

        CountDownLatch ran = new CountDownLatch(1);
        // The job reports success without any network, and its callback releases the latch
        // whatever result it is given.
        ContentDownloadJob job = new ContentDownloadJob(success -> ran.countDown()) {
            @Override
            protected boolean doDownload() {
                return true;
            }

            @Override
            public String getName() {
                return "due";
            }
        };
        try {
            // Scheduling a job arms the alarm and queues the worker a minute behind it.
            ContentsDownloadManager.getInstance(context).schedule(job, System.currentTimeMillis() + 20000);
            List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosByTag(tag).get();
            // Exactly one request carries the tag, and it is still waiting.
            assertEquals(1, infos.size());
            assertEquals(WorkInfo.State.ENQUEUED, infos.get(0).getState());

            // Enqueued directly instead of waiting out the backup's delay.
            OneTimeWorkRequest run = OneTimeWorkRequest.from(ContentsDownloadWorker.class);
            WorkManager.getInstance(context).enqueue(run);
            // Runs anything the worker posted to the main looper.
            ShadowLooper.idleMainLooper();
            assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(context).getWorkInfoById(run.getId()).get().getState());
            // Waits up to ten seconds for the job's callback.
            assertTrue(ran.await(10, TimeUnit.SECONDS));
            // The run cancels the queued backup, as the alarm would.
            assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(context).getWorkInfosByTag(tag).get().get(0).getState());
        } finally {
            TimeZone.setDefault(zone);
        }
        // Read after the zone is restored; the selection type=? with recovery must match exactly
        // one row.
        try (Cursor cursor = context.getContentResolver().query(android.net.Uri.parse("content://" + ErrorHistoryData.AUTHORITY + "/error_history"), null, "type=?",
                new String[]{"recovery"}, null)) {
            assertEquals(1, cursor.getCount());
        }
    }
}
