package jp.co.welrirel.android.emopar.backup;

import app.job.BaseJobService;
import app.util.DebugLog;
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroPrefs;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

/**
 * A service which trigger a periodic service
 * executing the check and update token if necessary.
 */
public class CocoroUpdateTokenFirstTrigger extends BaseJobService {

	private static final String LOG_TAG = "CocoroUpdateTokenFirstTrigger";

	/**
	 * One-shot trigger: it schedules the periodic job under id 4, replacing any job already
	 * scheduled with that id. It returns false because no work is left running.
	 */
	@Override
	public boolean onStartJob(JobParameters params) {
		DebugLog.debugLog(LOG_TAG, "onStartJob");

		ComponentName cmp = new ComponentName(this, CocoroUpdateTokenService.class);

		// get check interval seconds
		int interval = CocoroPrefs.getUpdateTokenInterval(this);

		// A negative interval schedules nothing; zero passes through.
		if (interval < 0) {
		    DebugLog.logError(LOG_TAG, "negative interval");
		    return false;
		}

		// The interval is in seconds; multiplying by 1000L keeps the math in long, e.g. 86400
		// gives 86,400,000 ms.
		DebugLog.debugLog(LOG_TAG, "setPeriodic:" + interval);

		// build new JobInfo with new interval
		JobInfo request = (new JobInfo.Builder(4, cmp))
			.setPeriodic(interval * 1000L)
			.build();

		// schedule a new job
		JobScheduler scheduler = (JobScheduler)getSystemService(Context.JOB_SCHEDULER_SERVICE);
		scheduler.schedule(request);
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		DebugLog.debugLog(LOG_TAG, "onStopJob");

		// return true means retry operation, false for stop operation
		jobFinished(params, false);
		return false;
	}
}
