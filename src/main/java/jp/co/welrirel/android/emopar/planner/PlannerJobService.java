/*
 * Job service that posts each started job's id in an in-app local broadcast and marks the job
 * finished at once without rescheduling.
 */
package jp.co.welrirel.android.emopar.planner;

import app.job.BaseJobService;

import app.util.DebugLog;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.job.JobParameters;
import android.content.Intent;

public class PlannerJobService extends BaseJobService {

	@Override
	public boolean onStartJob(JobParameters params) {
		DebugLog.debugLog("PlannerJobService","onStartJob");

		//ジョブごとの動作
		int jobId = params.getJobId();
		// Local receivers for this action read the job id from the appliance_jobscheduler_key int
		// extra.
		Intent LocalIntent = new Intent( "appliance_jobscheduler_action_name" );
		LocalIntent.putExtra( "appliance_jobscheduler_key", jobId);
		//localbroadcastでjobIdを送る
		(LocalBroadcastManager.getInstance(this)).sendBroadcast( LocalIntent );
		// Finished straight away with reschedule false, since the only work is the broadcast just
		// sent.
		jobFinished(params, false);

		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		DebugLog.debugLog("PlannerJobService","onStopJob");
		jobFinished(params, false);
		// Returning false tells the scheduler not to retry the stopped job.
		return false;
	}

}
