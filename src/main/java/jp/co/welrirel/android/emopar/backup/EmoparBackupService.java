/*
 * Bound service that offers backup to and restore from external storage through a
 * BindEmoparBackupService binder. startBackup and startRestore each run an AsyncTask: its
 * background step calls BackupHelper, and its UI-thread steps translate progress and the helper's
 * result code for the caller's EmoparBackupServiceListener. The binder also answers
 * storage-permission, file-status and record-existence queries, and unbinding calls the binder's
 * cancel, which forwards to BackupHelper.cancelRestore. appContext is set in onCreate and shared
 * by the binder and both tasks.
 */
package jp.co.welrirel.android.emopar.backup;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.core.content.ContextCompat;

import app.settings.PreferenceStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public class EmoparBackupService extends Service {

  /**
   * The start methods hold the stub's lock only while queuing a task; the work runs on the
   * AsyncTask executor, so a second call does not wait for the first to finish.
   */
  private final BindEmoparBackupService.Stub binder = new BindEmoparBackupService.Stub() {

    @Override
    public synchronized void startBackup(final String backupPath,
      final EmoparBackupServiceListener listener) {
      new BackupTask(listener).execute(new String[]{backupPath});
    }

    @Override
    public synchronized void startRestore(final String filename,
      final String backupPath, final EmoparBackupServiceListener listener) {
      new RestoreTask(listener).execute(new String[]{backupPath, filename});
    }

    @Override
    public boolean isFinished() {
      // From API 33 the write permission is not checked and the method returns true; below that it
      // returns whether WRITE_EXTERNAL_STORAGE is granted.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        return true;
      }
      final int permissionCheck =
        ContextCompat.checkSelfPermission(getApplicationContext(),
          Manifest.permission.WRITE_EXTERNAL_STORAGE);
      return (permissionCheck == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public int queryStatus(final String filename, final String backupPath) {
      final Context context = EmoparBackupService.this.appContext;
      // Maps the helper's validation code: 1 becomes 0, -8 becomes 1, and any other code becomes
      // 2.
      final int nResult = BackupHelper.validateSdCard(context, backupPath, filename);
      if (nResult == 1) {
        // 復元できるとき
        return 0;
      }
      if (nResult == -8) {
        // バックアップデータが無い
        return 1;
      }
      return 2;
    }

    @Override
    public boolean isRunning() {
      // Blocks the binder caller until hasAnyRecords finishes on a separate thread. Each call
      // waits on its own latch and result. After an interrupt, the value present at that moment
      // is returned.
      final CountDownLatch callLatch = new CountDownLatch(1);
      // A one-element array lets the inner thread hand back its result; the write made before
      // countDown is visible to this thread after await returns.
      final boolean[] callResult = new boolean[1];
      new Thread() {
        @Override
        public void run() {
          callResult[0] =
            BackupHelper.hasAnyRecords(EmoparBackupService.this.appContext);
          callLatch.countDown();
        }
      }.start();
      try {
        callLatch.await();
      } catch (final InterruptedException e) {
        e.printStackTrace();
      }
      return callResult[0];
    }



    @Override
    public void cancel() {
      BackupHelper.cancelRestore();
    }

  };

  private Context appContext;

  @Override
  public IBinder onBind(final Intent intent) {
    return this.binder;
  }

  /**
   * Exceptions from the listener, remote ones included, are printed and dropped so that they do
   * not propagate out of the task's callbacks.
   */
  private void reportResult(final int result, final EmoparBackupServiceListener listener) {
    try {
      listener.onResult(result);
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  private void reportProgress(final int progress, final int total, final EmoparBackupServiceListener listener) {
    try {
      listener.onProgress(progress, total);
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onCreate() {
    // Set here because onBind and every binder call can only follow onCreate.
    this.appContext = getApplicationContext();
    super.onCreate();
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // A plain start runs no work, and the system does not recreate the service after killing it.
    return START_NOT_STICKY;
  }

  @Override
  public boolean onUnbind(final Intent intent) {
    try {
      // Unbinding cancels through the same binder method a client can call; returning true asks
      // for onRebind on a later bind.
      this.binder.cancel();
    } catch (final RemoteException e) {
      e.printStackTrace();
    }
    return true;
  }

  /**
   * The kk pattern prints the hour as 1 to 24, so a time of 00:15:30 gives 241530 in the time part
   * of the name.
   */
  public static String newBackupFileName() {
    final Date dateNow = new Date();
    final SimpleDateFormat sdf =
      new SimpleDateFormat("yyyyMMddkkmmss", Locale.getDefault());
    return sdf.format(dateNow) + ".ebk";
  }


  /**
   * Only onComplete publishes, so the listener gets a single progress report when the helper
   * signals completion; onProgress calls are ignored.
   */
  private class BackupTask extends AsyncTask implements ProgressListener {
    private EmoparBackupServiceListener listener;

    public BackupTask(final EmoparBackupServiceListener listener) {
      this.listener = listener;
    }

    @Override
    public void onProgress(final int progress, final int total) {

    }

    @Override
    public void onComplete(final int progress, final int total) {
      publishProgress(new Integer[]{progress, total});
    }

    protected Integer runBackup(final String... params) {
      final String backupPath = params[0];
      return BackupHelper.backupToSdCard(
        EmoparBackupService.this.appContext,
        backupPath,
        EmoparBackupService.newBackupFileName(),
        this,
        "data_transfer");
    }
    protected void onBackupDone(final Integer result) {
      // Maps 1 to 0, -1 to 1, and any other code to 2.
      switch(result) {
        case 1:
          EmoparBackupService.this.reportResult(0, this.listener);
          break;
        case -1:
          EmoparBackupService.this.reportResult(1, this.listener);
        break;
        default:
          EmoparBackupService.this.reportResult(2, this.listener);
          break;
      }
    }
    protected void onBackupUpdate(final Integer... values) {
      final int progress = values[0].intValue();
      final int total = values[1].intValue();
      EmoparBackupService.this.reportProgress(progress, total, this.listener);
    }

    @Override
    protected Object doInBackground(final Object[] params) {
      return runBackup((String[]) params);
    }
    @Override
    protected void onPostExecute(final Object result) {
      onBackupDone((Integer) result);
    }
    @Override
    protected void onProgressUpdate(final Object[] values) {
      onBackupUpdate((Integer[]) values);
    }
  }



  /**
   * The reverse of BackupTask: each onProgress is published and onComplete is ignored.
   */
  private class RestoreTask extends AsyncTask implements ProgressListener {
    private EmoparBackupServiceListener listener;

    public RestoreTask(final EmoparBackupServiceListener listener) {
      this.listener = listener;
    }

    @Override
    public void onProgress(final int progress, final int total) {
      publishProgress(new Integer[]{progress, total});
    }

    @Override
    public void onComplete(final int progress, final int total) {

    }

    /**
     * The params hold the backup path first and the file name second, the order startRestore
     * passes them in.
     */
    protected Integer runRestore(final String... params) {
      final String backupPath = params[0];
      final String filename = params[1];
      final int nRestoreResult =
          BackupHelper.restoreFromSdCard(EmoparBackupService.this.appContext, backupPath, filename, this,
        "data_transfer");
      // 成功した時にのみリストアしたことを記録する
      final PreferenceStore store = new PreferenceStore(EmoparBackupService.this.appContext);
      if (nRestoreResult == 1) {
        store.markRestoring();
      } else { // 失敗の場合は抑制する
        store.clearRestoring();
      }
      return nRestoreResult;
    }
    protected void onRestoreDone(final Integer result) {
      // Maps 1 to 0, -1 to 1, -8 and -9 to 3, -12 to 4, and anything else to 2; a helper result of
      // -9 reaches the listener as 3.
      switch(result) {
        case 1:
          EmoparBackupService.this.reportResult(0, this.listener);
          break;
        case -1:
          EmoparBackupService.this.reportResult(1, this.listener);
        break;
        case -9:
        case -8:
          EmoparBackupService.this.reportResult(3, this.listener);
        break;
        case -12:
          EmoparBackupService.this.reportResult(4, this.listener);
        break;
        default:
          EmoparBackupService.this.reportResult(2, this.listener);
          break;
      }
    }

    protected void onRestoreUpdate(final Integer... values) {
      final int progress = values[0].intValue();
      final int total = values[1].intValue();
      EmoparBackupService.this.reportProgress(progress, total, this.listener);
    }

    @Override
    protected Object doInBackground(final Object[] params) {
      return runRestore((String[]) params);
    }
    @Override
    protected void onPostExecute(final Object result) {
      onRestoreDone((Integer) result);
    }
    @Override
    protected void onProgressUpdate(final Object[] values) {
      onRestoreUpdate((Integer[]) values);
    }


  }


}
