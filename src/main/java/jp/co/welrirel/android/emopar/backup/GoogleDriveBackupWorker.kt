/*
 * Runs Google Drive backups as periodic WorkManager work. scheduleBackup replaces the periodic
 * request, which runs every 25 hours with a 1-hour flex window, and tags it so cancelBackup can
 * remove it. Each run checks the accounts and contacts permissions, reads the default Google
 * account and asks BackupStateManager whether backup is on. It then starts the upload on a new
 * thread through runBackup. A missing account or disabled backup cancels the periodic work.
 */
package jp.co.welrirel.android.emopar.backup

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.notification.NotificationHelper
import app.util.DebugLog
import jp.co.welrirel.android.emopar.preference.SettingBackupData
import java.util.concurrent.TimeUnit

class GoogleDriveBackupWorker(
    context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    companion object {
        @JvmStatic
        fun scheduleBackup(context: Context) {
            DebugLog.debugLog("GoogleDriveBackupWorker", "request delayed")
            val workerManager = WorkManager.getInstance(context)
            val uniqueTag = context.packageName + ":" + "GoogleDriveBackupTimer"
            // Work is cancelled under the tag string as a unique name, while the request is
            // enqueued under the unique name GoogleDriveBackupWorker; REPLACE drops any request
            // already queued under that name.
            workerManager.cancelUniqueWork(uniqueTag)
            workerManager.enqueueUniquePeriodicWork(
                "GoogleDriveBackupWorker",
                ExistingPeriodicWorkPolicy.REPLACE,
                PeriodicWorkRequest.Builder(
                    GoogleDriveBackupWorker::class.java,
                    25,
                    TimeUnit.HOURS,
                    1,
                    TimeUnit.HOURS
                ).addTag(uniqueTag).build()
            )
        }

        @JvmStatic
        fun cancelBackup(context: Context) {
            val workerManager = WorkManager.getInstance(context)
            val uniqueTag = context.packageName + ":" + "GoogleDriveBackupTimer"
            // Cancels by the tag that scheduleBackup adds to the request, so the periodic work is
            // reached whatever its unique name is.
            workerManager.cancelAllWorkByTag(uniqueTag)
        }

        private fun runBackup(
            mBackupStateManager: BackupStateManager,
            password: String,
            backupFileName: String,
            worker: GoogleDriveBackupWorker
        ) {
            // Runs on the thread started by startBackgroundBackup; progress callbacks go to
            // NoOpBackupListener and are ignored.
            val result = mBackupStateManager.backupToGoogleDrive(
                password,
                backupFileName,
                NoOpBackupListener(),
                -1
            )
            // A -16 result turns backup off: the flag is cleared, the periodic work is cancelled
            // and a notification is shown, so later runs stop.
            if (result == -16) {
                mBackupStateManager.setBackupEnabled(false)
                cancelBackup(worker.applicationContext)
                NotificationHelper.showDataNotification(worker.applicationContext, true)
            }
        }
    }

    private class NoOpBackupListener : ProgressListener {
        override fun onProgress(current: Int, size: Int) {
        }

        override fun onComplete(current: Int, size: Int) {
        }
    }

    override fun doWork(): Result {
        DebugLog.debugLog("GoogleDriveBackupWorker", "doWork")
        if (ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.GET_ACCOUNTS
            ) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.READ_CONTACTS
            ) == PackageManager.PERMISSION_GRANTED) {
            performBackup()
            // Success is reported once performBackup returns; the upload itself may still be
            // running on its own thread, so its outcome never reaches WorkManager.
            return Result.success()
        }
        // Without both permissions the run fails, but the periodic work stays scheduled.
        return Result.failure()
    }

    fun performBackup() {
        // 1. Get Account
        val accountName = getAccountName()
        if (accountName.isNullOrBlank()) {
             cancelBackup(applicationContext)
             return
        }

        // 2. Init State Manager
        val backupStateManager = BackupStateManager(
            applicationContext,
            accountName
        )
        
        // 3. Check backup state
        if (!backupStateManager.isBackupEnabled()) {
            cancelBackup(applicationContext)
            return
        }
        
        // 4. Trigger Backup
        startBackgroundBackup(backupStateManager, accountName)
    }

    /**
     * Repeats the permission check so performBackup can be called on its own; without either
     * permission it returns null, which makes performBackup cancel the schedule.
     */
    private fun getAccountName(): String? {
         if (ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.GET_ACCOUNTS
            ) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.READ_CONTACTS
            ) != PackageManager.PERMISSION_GRANTED
        ) return null
        return SettingBackupData.getDefaultGoogleAccountName(applicationContext)
    }

    private fun startBackgroundBackup(
        mBackupStateManager: BackupStateManager,
        password: String
    ) {
        // The file name is made before the thread starts; a null name throws inside the thread
        // because of the !! below.
        val backupFileName = EmoparBackupService.newBackupFileName()
        Thread(
            Runnable {
            runBackup(mBackupStateManager, password, backupFileName!!, this)
            }
        ).start()
    }
}
