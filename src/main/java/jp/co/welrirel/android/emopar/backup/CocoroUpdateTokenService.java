/*
 * Runs a job that asks a CocoroBackupHelper to check and update the token, and ends that job from
 * the step result it receives as the helper's LoginHelper.StepListener. On success it rereads the
 * update-token interval and sets the changeUpdateTokenInterval flag in AppPreferences when the
 * value differs; error -11 also starts an unlink thread.
 */
package jp.co.welrirel.android.emopar.backup;

import app.job.BaseJobService;
import app.util.DebugLog;
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroPrefs;
import jp.co.welrirel.android.emopar.preference.cocoroid.LoginHelper;
import jp.co.welrirel.android.emopar.preference.cocoroid.LoginHelperThread;
import settings.AppPreferences;

import android.app.job.JobParameters;

/**
 * A JobService that checks and updates the token when necessary.
 */
public class CocoroUpdateTokenService extends BaseJobService implements LoginHelper.StepListener {

	private static final String LOG_TAG = "CocoroUpdateTokenService";
 	/**
 	 * Created on the first job, together with the interval seeding below, and reused by later
 	 * jobs.
 	 */
 	private CocoroBackupHelper helper = null;
 	/**
 	 * Last known update-token interval, seeded when the helper is first created so the first
 	 * result compares against the value at start.
 	 */
 	private int interval = -1;
 	/**
 	 * Kept from onStartJob so onStepResult can finish the same job.
 	 */
 	private JobParameters jobParams;

	@Override
	public void onStepStart(LoginHelper.Step step) {
	}

	@Override
	public void onStepResult(LoginHelper.Step step, int error) {
		if (error == 0) {
	        int oldInterval = interval;
	        // Here any difference sets the flag, with no check that the old value was positive.
	        interval = CocoroPrefs.getUpdateTokenInterval(getApplicationContext());
	        // update timing
	        if(oldInterval != interval) {
	        	DebugLog.logInfo(LOG_TAG, "change interval");
	        	AppPreferences preferences = AppPreferences.getInstance();
	        	preferences.putBoolean("changeUpdateTokenInterval", true);
	        }
	    } else if (error == -11 || error == -10) {
	      DebugLog.logError(LOG_TAG, "LinkToken Error");
	      if (error == -11) {
	        new LoginHelperThread(getApplicationContext(), LoginHelper.Step.UNLINK, 3).start();
	      }
	    }
	    // Reached for every result, success or error, always without a reschedule.
	    jobFinished(jobParams, false);
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		DebugLog.debugLog(LOG_TAG, "onStartJob");
		jobParams = params;
		if (null == helper) {
			helper = new CocoroBackupHelper(getApplicationContext(), this);
			interval = CocoroPrefs.getUpdateTokenInterval(getApplicationContext());
		}
		helper.doUpdateToken();
		// Returning true keeps the job open until onStepResult calls jobFinished.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		DebugLog.debugLog(LOG_TAG, "onStopJob");
		// return true means retry operation, false for stop operation
		jobFinished(params, false);
		return false;
	}
}
