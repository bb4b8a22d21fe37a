/*
 * Runs a scheduled backup job on a worker thread. onStartJob builds a BackupThread around a
 * CocoroBackupHelper that holds this service as its LoginHelper.StepListener, and starts the
 * thread only when ValvoRioManager reports it as registered; otherwise it asks the scheduler to
 * retry. The thread checks contact and account permissions, then either calls doBackup or reports
 * back through finishCallback. onStepResult handles the helper's result: a success recomputes the
 * stored next trigger time, and a link-token error may start an unlink. Both completion paths call
 * jobFinished with the saved JobParameters and then clear worker and pendingParams, so the service
 * tracks one job at a time.
 */
package jp.co.welrirel.android.emopar.backup;

import android.Manifest;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import app.job.BaseJobService;
import app.util.DebugLog;
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroPrefs;
import jp.co.welrirel.android.emopar.preference.cocoroid.LoginHelper;
import jp.co.welrirel.android.emopar.preference.cocoroid.LoginHelperThread;
import settings.AppPreferences;
import valvorio.ValvoRioManager;

import java.util.concurrent.TimeUnit;

/**
 * A JobService that runs the COCORO backup on a worker thread.
 */
public class CocoroBackupService extends BaseJobService implements LoginHelper.StepListener {

  private static final String LOG_TAG = "CocoroBackupService";

  /**
   * Thread of the job in progress, or null when no job is running; both completion paths reset it.
   */
  private Thread worker = null;
  /**
   * Parameters of the running job, kept so the completion paths can pass them to jobFinished; null
   * once the job has been finished.
   */
  private JobParameters pendingParams = null;
  /**
   * Created lazily on the first job and reused by later jobs of the same service instance.
   */
  private CocoroBackupHelper helper = null;
  /**
   * Backup interval in seconds last read from CocoroPrefs; -1 until a job starts, and the
   * oldInterval > 0 check in onStepResult keeps -1 or 0 from counting as a change.
   */
  private int intervalSeconds = -1;
  private BackupThread.Callback finishCallback;

  /**
   * Built once, so every BackupThread created by this instance reports to onWorkDone.
   */
  public CocoroBackupService() {
    finishCallback = new BackupThread.Callback() {

      public void onFinished() {
        CocoroBackupService.this.onWorkDone();
      }
    };
  }

  /**
   * Completion path for a thread that ends without running the backup because a permission is
   * missing; it ends the job without a reschedule and clears the per-job state.
   */
  private void onWorkDone() {
    ValvoRioManager.getInstance().registerThread(worker);

    DebugLog.debugLog(LOG_TAG, "jobFinished");
    jobFinished(pendingParams, false);

    worker = null;
    pendingParams = null;
  }


  @Override
  public void onStepStart(LoginHelper.Step step) {
  }

  @Override
  public void onStepResult(LoginHelper.Step step, int error) {
    ValvoRioManager.getInstance().registerThread(worker);
    // Only a zero error moves the schedule forward: the next trigger time is now plus the freshly
    // read interval, so 3600 seconds gives now plus 3,600,000 ms.
    if (error == 0) {
    	// refresh next backup timing
    	int oldInterval = intervalSeconds;
    	intervalSeconds = CocoroPrefs.getBackupInterval(getApplicationContext());
	    CocoroPrefs.setBackupTriggerTime(getApplicationContext(),
		        System.currentTimeMillis()
		            + TimeUnit.SECONDS.toMillis(intervalSeconds));
      // update timing
	    if (oldInterval != intervalSeconds && oldInterval > 0) {
            DebugLog.logInfo(LOG_TAG, "change interval");
	    	// The flag is set only when the interval changed from an earlier positive value; a
	    	// change from -1 or 0 sets nothing.
	    	AppPreferences preferences = AppPreferences.getInstance();
        	preferences.putBoolean("changeBackupInterval", true);
        }
    } else if (error == -11 || error == -10) {
      DebugLog.logError(LOG_TAG, "LinkToken Error");
      if (error == -11) {
        new LoginHelperThread(getApplicationContext(), LoginHelper.Step.UNLINK, 3).start();
      }
    }
    // pendingParams can already be null if onWorkDone ran first, so jobFinished is called only
    // while a job is still pending.
    if (null != pendingParams) {
      DebugLog.debugLog(LOG_TAG, "jobFinished");
      jobFinished(pendingParams, false);
    }
    worker = null;
    pendingParams = null;
  }

  @Override
  public boolean onStartJob(JobParameters params) {
    DebugLog.debugLog(LOG_TAG, "onStartJob");
    if (null == helper) {
      helper = new CocoroBackupHelper(getApplicationContext(), this);
    }
    worker = new BackupThread(this.getApplicationContext(), helper, finishCallback);
    // If the thread is not registered, it is never started and the job is ended with reschedule
    // set to true, so the system runs it again later.
    if (ValvoRioManager.getInstance().isThreadRegistered(worker)) {
      DebugLog.debugLog(LOG_TAG, "thread start");
      // Read before the start, so that the success path compares the new interval against the one
      // in force for this run.
      intervalSeconds = CocoroPrefs.getBackupInterval(getApplicationContext());
      // when the backup operation finish, jobFinished should be called. Stored before the start,
      // as the worker may finish at once.
      pendingParams = params;
      worker.start();
    } else {
      DebugLog.debugLog(LOG_TAG, "retry after");
      jobFinished(params, true);
    }

    // The worker will call jobFinished when the back up work is done.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    DebugLog.debugLog(LOG_TAG, "onStopJob");
    // return true means retry operation, false for stop operation
    jobFinished(params, false);
    return false;
  }

  /**
   * A static nested class holds no implicit reference to the service and reaches it only through
   * the Callback.
   */
  private static class BackupThread extends Thread {
    private CocoroBackupHelper manager;
    private Context context;
    private Callback callback;

    interface Callback {
      void onFinished();
    }

    BackupThread(Context context, CocoroBackupHelper manager, Callback callback) {
      this.context = context;
      this.manager = manager;
      this.callback = callback;
    }

    @Override
    public void run() {
      // On the path with both permissions granted the thread returns right after doBackup without
      // calling the callback, so on that path jobFinished comes only from onStepResult.
      DebugLog.debugLog(LOG_TAG, "run");

      // check the permissions for contact list and named account list
      if (PackageManager.PERMISSION_GRANTED ==
              ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
          && PackageManager.PERMISSION_GRANTED ==
              ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS)) {
        manager.doBackup();
        return;
      }
      DebugLog.logError(LOG_TAG, "not have READ_CONTACTS or GET_ACCOUNTS permission");
      callback.onFinished();
    }

  }
}
