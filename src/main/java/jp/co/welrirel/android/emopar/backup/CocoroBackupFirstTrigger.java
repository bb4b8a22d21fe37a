/*
 * Runs once as a job and registers the periodic job that runs CocoroBackupService. The period is
 * read from CocoroPrefs in seconds and converted to milliseconds, with 24 hours used when it comes
 * out negative. Failed runs retry with a linear backoff starting at 5 minutes. The scheduling
 * happens inside onStartJob, so the method returns false.
 */
package jp.co.welrirel.android.emopar.backup;

import app.job.BaseJobService;
import app.util.DebugLog;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;

import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroPrefs;

public class CocoroBackupFirstTrigger extends BaseJobService {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        DebugLog.debugLog("CocoroBackupFirstTrigger", "onStartJob");

        // Task の登録
        ComponentName taskJobService = new ComponentName(this, CocoroBackupService.class);
        long intervalSec = CocoroPrefs.getBackupInterval(this);
        // For example, 3600 seconds becomes 3,600,000 ms; 0 is not negative and is passed to
        // setPeriodic as it is.
        long interval = TimeUnit.SECONDS.toMillis(intervalSec);

        if (interval < 0L) {
            interval = TimeUnit.HOURS.toMillis(24);
        }

        DebugLog.debugLog("CocoroBackupFirstTrigger", "setPeriodic:"+interval);
        // Job id 2 is fixed, so scheduling again replaces any pending job with that id instead of
        // adding a second one.
        JobInfo jobInfo = new JobInfo.Builder(2, taskJobService)
                .setPeriodic(interval)
                .setBackoffCriteria(TimeUnit.MINUTES.toMillis(5), JobInfo.BACKOFF_POLICY_LINEAR)
                .build();

        JobScheduler scheduler = (JobScheduler)getSystemService(JOB_SCHEDULER_SERVICE);
        scheduler.schedule(jobInfo);

        // False tells the scheduler that no work is still running for this job.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        DebugLog.debugLog("CocoroBackupFirstTrigger", "onStopJob");
        // Returning false afterwards asks the scheduler not to reschedule this trigger job.
        jobFinished(jobParameters, false);
        return false;
    }
}
