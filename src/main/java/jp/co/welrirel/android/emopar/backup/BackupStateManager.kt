/*
 * Finds which backups exist and writes backups to two remote destinations. queryBackupStatusAsync
 * starts a worker thread that runs queryBackupStatus. That method reads the network state, then
 * checks each requested source: the SD card, a Google Drive file listing, the pending-restore file
 * list, and the link-token service. It caches what it finds in instance fields and hands one
 * BackupStatus to the listener. Uploads go through a joined LoginHelperThread or through
 * GoogleDriveManager, and downloadFromDrive streams a Drive file into a local path. The progress
 * dialog appears only after setActivity has supplied an activity.
 */
package jp.co.welrirel.android.emopar.backup

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import com.google.api.services.drive.model.File
import app.device.PermissionUtils
import app.dialog2.ProgressDialogFragment
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroPrefs
import jp.co.welrirel.android.emopar.preference.cocoroid.LoginHelper
import jp.co.welrirel.android.emopar.preference.cocoroid.LoginHelperThread
import app.util.DateUtils
import app.util.DebugLog
import java.io.FileOutputStream
import java.io.InputStream
import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * account is the Drive account. When it is null, the Drive upload and download return -99,
 * checkCertification returns -1, and the Drive check in queryBackupStatus skips the listing.
 */
class BackupStateManager(private val context: Context, private var account: String?) {

    /**
     * Called once per query, on the worker thread started by queryBackupStatusAsync.
     */
    interface BackupStatusListener {
        fun onBackupStatus(toShow: BackupStatus)
    }

    /**
     * Each value starts at -99 and is overwritten only when its check flag was set. Negative
     * values are condition codes chosen in queryBackupStatus, and other values are the times
     * found. extra can hold the SD file name under "sd", the Drive file id under "google_drive"
     * and the guid file name under "guid_file_name".
     */
    class BackupStatus(
        var sd: Long = -99L,
        var drive: Long = -99L,
        var cocoro: Long = -99L,
        var google: Long = -99L,
        var guid: Long = -99L,
        val extra: Bundle = Bundle()
    )

    enum class BackupType(private val label: String) {
        NONE("見つかりません"),
        SD("SDカード"),
        GOOGLE_DRIVE("Googleドライブ"),
        COCORO_ID("自動バックアップ"),
        GOOGLE_BACKUP("Googleバックアップ");

        /**
         * Map.get makes the type nullable, although every constant has an entry in the map.
         */
        val key: String?
            get() = map[this]

        companion object BackupTypeCompanion {
            private val map = mapOf(
                NONE to "none",
                SD to "sd",
                GOOGLE_DRIVE to "google_drive",
                COCORO_ID to "cocoro_id",
                GOOGLE_BACKUP to "google_backup"
            )
        }
    }

    /**
     * Serializable, so an entry can be stored in a Bundle or Intent as a Serializable extra.
     */
    class BackupEntry(
        val name: String?,
        val timestamp: Long,
        val type: BackupType,
        private val flagA: Boolean,
        private val flagB: Boolean,
        private val flagC: Boolean,
        private val flagD: Boolean
    ) : Serializable

    /**
     * -1 means nothing was found. queryBackupStatus overwrites these fields when it checks the
     * matching source.
     */
    private var sdLatestTime: Long = -1
    private var sdFileName: String? = null
    private var driveCreatedTime: Long = -1
    private var googleBackupTime: Long = -1
    private var cocoroTime: Long = -1
    private var guidFileTime: Long = -1
    /**
     * While this is null, showDialog and hideDialog return without doing anything.
     */
    private var activity: FragmentActivity? = null
    private val googleDriveHelper = GoogleDriveManager(context)
    private val storageHelper = StorageAccessHelper()

    /**
     * join blocks the caller until the upload thread ends, so result is read only after the thread
     * has finished. Only a result of 0 triggers the backup-done notification.
     */
    private fun backupToCocoroIDInternal(passwd: String, progress: ProgressListener?): Int {
        val data = BackupHelper.exportBackupBase64(context, progress, passwd)
        val helperThread = LoginHelperThread(context, LoginHelper.Step.PUTDATA, 3, data)
        helperThread.start()
        helperThread.join()
        val res = helperThread.result
        if (res == 0) {
            // バックアップ完了
            BackupHelper.notifyBackupDone(context, "setting", "cocoro_id")
        }
        DebugLog.debugLog(TAG, "backupToCocoroIDInternal:$res")
        return res
    }

    /**
     * isBackupEnabled reads back this value and defaults to false when it was never written.
     */
    fun setBackupEnabled(enable: Boolean) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()
        editor.putBoolean(context.getString(R.string.key_emohas_backup_settings), enable)
        editor.apply()
    }


    fun backupToCocoroId(password: String, progress: ProgressListener?): Int {
        DebugLog.debugLog(TAG, "backupToCocoroID")
        // Without a link token the method returns -99 at once and exports nothing.
        if (CocoroPrefs.getLinkToken(context) == null) {
            DebugLog.logError(TAG, "LinkToken is null")
            return -99
        }
        return backupToCocoroIDInternal(password, progress)
    }

    /**
     * Returns -99 when there is no account or the listing fails, and -16 when an existing guid is
     * not paired. Otherwise it returns the writeToFile result, where 1 leads to cleanup and
     * notification.
     */
    private fun backupToGoogleDriveInternal(
        passwd: String,
        fileName: String,
        progress: ProgressListener?,
        timeout: Int
    ): Int {
        DebugLog.debugLog(TAG, "backupToGoogleDriveInternal")
        val account = account
        if (account == null) {
            return -99
        }
        val fileList = googleDriveHelper.getFileList(account, timeout)
        if (fileList == null) {
            return -99
        }
        // With no guid file, a new pair guid is created and the backup goes ahead. With one, the
        // newest guid must be paired.
        var guidFile = fileList.findNewestFile(".guid.txt")
        if (guidFile == null) {
            googleDriveHelper.createPairGuid(account)
        } else {
            val guid = GoogleDriveManager.FileNames.stripGuidSuffix(guidFile.name)

            if (!googleDriveHelper.isPairedGuid(guid)) {
                return -16

            }
        }

        // The backup bytes are built only after the pairing check has passed, so nothing is
        // exported when -16 is returned.
        val data = BackupHelper.createBackupBytes(context, progress, passwd)
        // Throws NullPointerException if createBackupBytes returns null.
        val res = googleDriveHelper.writeToFile(account, fileName, data!!, timeout)

        DebugLog.debugLog(TAG, "Finish write to Google drive: $res")
        if (res == 1) {// SUCCESS
            // バックアップ完了
            for (file in fileList) {
                if (file.name.endsWith(".ebk")) {
                    googleDriveHelper.deleteFile(account, file.id, timeout)
                }
            }
            BackupHelper.notifyBackupDone(context, "setting", "google_drive")
        }
        return res
    }

    fun backupToGoogleDrive(
        password: String,
        fileName: String,
        listener: ProgressListener,
        timeout: Int
    ): Int {
        DebugLog.debugLog(TAG, "backupToGoogleDrive: $fileName")
        return backupToGoogleDriveInternal(password, fileName, listener, timeout)
    }

    fun setAccount(account: String?) {
        this.account = account
        // Clears the cached Drive results so the previous account's state is not reported for the
        // new one.
        driveFileFound = false
        driveCreatedTime = -1
    }

    fun checkCertification(timeout: Int): Int {
        val account = account
        if (account == null) {
            DebugLog.debugLog(TAG, "account is null. nothing to do")
            return -1
        }
        // A successful listing with the current account counts as certified and returns 0. No
        // account or a failed listing returns -1.
        val fileList = googleDriveHelper.getFileList(account, timeout)
        return if (fileList != null) {
            DebugLog.debugLog(TAG, "already Certified")
            0
        } else {
            -1
        }
    }

    fun queryBackupStatusAsync(
        extended: Boolean,
        checkSd: Boolean,
        checkDrive: Boolean,
        checkGoogle: Boolean,
        checkCocoro: Boolean,
        listener: BackupStatusListener?
    ) {
        // Returns at once. The worker receives the flags in queryBackupStatus's own parameter
        // order, and each flag is matched by name.
        val me = this
        Thread {
            queryBackupStatus(
                me,
                checkDrive,
                checkCocoro,
                checkSd,
                extended,
                checkGoogle,
                listener
            )
        }.start()
    }

    /**
     * Stays true until the first query reads the real network state.
     */
    private var networkConnected = true
    private var sdAccessible = false
    private var sdMounted = false
    private var driveFileId: String? = null
    private var driveFileFound = false

    /**
     * Names must be "yyyyMMddkkmmss.ebk". Any other name is skipped.
     * With >=, a later list entry wins a tie.
     */
    private fun selectLatestSdBackup() {
        // SDカードからEPK ファイルを取得する
        val list = BackupHelper.listBackupFiles(context) as ArrayList<String>

        // The pattern has no separators, so a name must be exactly the digit run. kk is the 1–24
        // hour field.
        val df = SimpleDateFormat("yyyyMMddkkmmss", Locale.getDefault())
        sdLatestTime = -1
        // An empty list clears the file name too. A non-empty list with no parsable names leaves
        // sdLatestTime at -1.
        if (list.isEmpty()) {
            sdFileName = null
            sdLatestTime = -1
            return
        }

        for (file in list) {
            // .ebk を除く
            val fileName = file.replace(".ebk", "")
            // replace strips every ".ebk", not only the suffix. For example, "backup.ebk" becomes
            // "backup", which fails to parse and is skipped.
            val d = try {
                df.parse(fileName)
            } catch (e: ParseException) {
                continue
            }
            val longValue = d.time
            if (longValue >= sdLatestTime) {
                sdLatestTime = longValue
                sdFileName = file
                DebugLog.debugLog(TAG, "selectLatest SD:" + Date(sdLatestTime))
            }
        }
    }

    fun isBackupEnabled(): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The default is false when the key was never written by setBackupEnabled.
        return prefs.getBoolean(context.getString(R.string.key_emohas_backup_settings), false)
    }

    private val PROGRESS_DIALOG_TAG = "progress_dialog"

    private fun showDialog(dlg: ProgressDialogFragment) {
        val act = activity ?: return
        val fm = act.supportFragmentManager
        // A dialog already registered under the tag suppresses a second one, so overlapping
        // queries do not stack dialogs.
        val fragment = fm.findFragmentByTag(PROGRESS_DIALOG_TAG)
        if (fragment == null) {
            dlg.isCancelable = false
            try {
                DebugLog.debugLog(TAG, "show Dialog")
                dlg.show(act.supportFragmentManager, PROGRESS_DIALOG_TAG)
            } catch (e: IllegalStateException) {
                DebugLog.logError(TAG, "IllegalStateException at showDialog")
            } catch (e: NullPointerException) {
            }
        }
    }

    private fun hideDialog(shown: ProgressDialogFragment) {
        val act = activity ?: return
        // The dialog found by tag is preferred, and the instance passed in is used when none is
        // registered. dismissAllowingStateLoss also works after the state has been saved.
        val dlg =
            act.supportFragmentManager.findFragmentByTag(PROGRESS_DIALOG_TAG) as ProgressDialogFragment?
                ?: shown
        DebugLog.debugLog(TAG, "dismiss Dialog")
        dlg.dismissAllowingStateLoss()
    }

    fun getFileFromCocoroId(): Int {
        DebugLog.debugLog(TAG, "getFileFromCocoroID")
        // The GETDATA step runs on its own thread and join blocks until it ends. The raw result is
        // returned, and CocoroBackupRecoveryClient treats 0 as success.
        val helperThread = LoginHelperThread(context, LoginHelper.Step.GETDATA, 3)
        helperThread.start()
        helperThread.join()
        val res = helperThread.result
        DebugLog.debugLog(TAG, "getFileFromCocoroID:$res")
        return res
    }

    /**
     * Returns -99 without an account, -7 when no stream can be opened, and 1 after the copy. IO
     * exceptions propagate after both streams are closed.
     */
    fun downloadFromDrive(driveId: String, filePath: String): Int {
        val email = account ?: return -99
        val source: InputStream = googleDriveHelper.readFromFile(email, driveId, -1) ?:
            return -7

        try {
            val sink = FileOutputStream(filePath)
            try {
                // Copies in 1 KB chunks until read returns -1. The nested finally blocks close the
                // sink and then the source, and the source is closed even if the sink cannot be
                // opened.
                val buff = ByteArray(1024)
                while (true) {
                    val length = source.read(buff)
                    if (length < 0) break
                    sink.write(buff, 0, length)
                }
                sink.flush()
            } finally {
                sink.close()
            }
        } finally {
            source.close()
        }
        return 1
    }

    /**
     * Returns the same StorageAccessHelper instance on every call.
     */
    fun getProgressTracker(): StorageAccessHelper {
        return storageHelper
    }

    fun setActivity(activity: FragmentActivity) {
        this.activity = activity
        // The Drive manager gets the same activity.
        googleDriveHelper.setActivity(activity)
    }

    companion object BackupDateFormatter {
        private const val TAG = "BackupStateManager"

        /**
         * For a time two calendar days before today, elapsed is 2 and the numeric-date string is
         * appended. For today, the today label is appended. A future time gives a negative count,
         * so no suffix is added.
         */
        fun formatBackupDate(context: Context, millisec: Long): String {
            var dateText = SimpleDateFormat(
                "yyyy/MM/dd HH:mm",
                Locale.getDefault()
            ).format(millisec)

            val modified = Calendar.getInstance()
            modified.timeInMillis = millisec
            DateUtils.clearTimeOfDay(modified)

            val today = DateUtils.clearTimeOfDay(Calendar.getInstance())
            // Both calendars are cut to midnight, and rounding absorbs days that are not 24 hours
            // long. For example, a 23-hour gap gives 0.958, which rounds to 1.
            val elapsed = Math.round(
                (today.timeInMillis - modified.timeInMillis).toDouble() / TimeUnit.DAYS.toMillis(1)
            )
            if (elapsed == 0L) {
                dateText += " (" + context.getString(R.string.toprestore_today) + ")"
            } else if (elapsed > 0) {
                dateText += String.format(
                    context.getString(R.string.backup_toast_numerical_date),
                    elapsed
                )
            }
            return dateText
        }

        private fun queryBackupStatus(
            me: BackupStateManager,
            checkDrive: Boolean,
            checkCocoro: Boolean,
            checkSd: Boolean,
            extended: Boolean,
            checkGoogle: Boolean,
            listener: BackupStatusListener?
        ) {
            val connectivityManager =
                me.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val netinfo = connectivityManager.activeNetworkInfo
            // No active network counts as offline. That makes Drive report -1 and the link-token
            // check report -1.
            me.networkConnected = if (netinfo != null) netinfo.isConnected else false

            DebugLog.debugLog(TAG, "getRestoreTarget, networkConnected:" + me.networkConnected)

            val dlg = ProgressDialogFragment()
            // The dialog is shown only for the remote checks. hideDialog below repeats the same
            // condition, and networkConnected does not change in between.
            if (me.networkConnected && (checkDrive || checkCocoro)) {
                me.showDialog(dlg)
            }

            // get the timestamps of backup files.
            val status = BackupStatus()
            if (checkSd) {
                // extended selects the four-permission storage set. Otherwise the default
                // phone-number set is used.
                val permissions = if (extended) storagePermissions else defaultPermissions
                me.sdAccessible = PermissionUtils.hasAllPermissions(me.context, permissions)
                if (me.sdAccessible) {
                    // SAFにRootポリシーが付与されている場合は権限をもっていても参照不可
                    me.sdAccessible = !StorageAccessHelper.checkRootUriGranted(me.context)
                }

                me.sdMounted = BackupHelper.isSdCardAvailable(me.context)
                if (me.sdMounted) {
                    if (me.sdAccessible) {
                        me.selectLatestSdBackup()
                        // With the SD card mounted and accessible, the result is the newest time
                        // or -88 when no name parsed. An SD card that is not accessible gives -3,
                        // and one that is not mounted gives -2.
                        status.sd = if (me.sdLatestTime < 0) {
                            -88L
                        } else me.sdLatestTime
                        if (me.sdFileName != null) {
                            status.extra.putString("sd", me.sdFileName)
                        }
                    } else {
                        status.sd = -3L
                    }
                } else {
                    status.sd = -2L
                }
                DebugLog.debugLog(TAG, "SD:" + status.sd)
            }

            if (checkDrive) {
                val permissions = if (extended) accountPermissions else contactPhonePermissions
                val account = me.account
                if (account != null) {
                    // Cleared before listing, so a failed listing leaves no times from an earlier
                    // query.
                    me.driveCreatedTime = -1
                    me.driveFileId = null
                    me.guidFileTime = -1
                    me.driveFileFound = false
                    if (me.networkConnected && PermissionUtils.hasAllPermissions(
                            me.context,
                            permissions
                        )
                    ) {
                        // The listing uses -1 as its timeout, the same value downloadFromDrive
                        // passes to readFromFile.
                        val fileList: List<File>? = me.googleDriveHelper.getFileList(account, -1)
                        if (fileList != null) {
                            val file = fileList.findNewestFile(".ebk")
                            if (file != null) {
                                DebugLog.debugLog(
                                    TAG, file.name
                                            .toString() + ":" + file.id + ":" + file.createdTime.value
                                )
                                me.driveCreatedTime = file.createdTime.value
                                me.driveFileId = file.id
                                status.extra.putString("google_drive", me.driveFileId)
                            }

                            // GuidFileを検索
                            val guidFile = fileList.findNewestFile(".guid.txt")
                            if (guidFile != null) {
                                DebugLog.debugLog(
                                    TAG,
                                    "guidFile: + " + guidFile.name + ":" + guidFile.id + ":" + guidFile.createdTime.value
                                )
                                me.guidFileTime = guidFile.createdTime.value
                                status.extra.putString("guid_file_name", guidFile.name)
                            }
                            // driveFileFound is cleared before each listing, so it marks that the
                            // latest listing succeeded.
                            me.driveFileFound = true
                        }
                    }
                }

                // The cases are checked in order. Offline gives -1. No account gives -4 with
                // permissions or -3 without. A successful listing gives the newest .ebk time, or
                // -88 when none was found. A failed listing or missing permissions gives -3.
                status.drive = when {
                    !me.networkConnected -> {
                        -1L
                    }
                    account == null -> {
                        if (PermissionUtils.hasAllPermissions(me.context, permissions)) {
                            -4L
                        } else {
                            -3L
                        }
                    }
                    me.driveFileFound -> {
                        if (me.driveCreatedTime < 0) {
                            -88L
                        } else me.driveCreatedTime
                    }
                    else -> {
                        -3L
                    }
                }

                // Reported even when the listing did not run, and then it is -1.
                status.guid = me.guidFileTime
                DebugLog.debugLog(TAG, "Drive:" + status.drive)
            }

            if (checkGoogle) {
                val context = me.context
                val fileList = PendingRestoreFiles.listBackupFiles(context)
                // At least two entries are required, and the second-to-last entry's name is read
                // as a number. For example, with three entries, index 1 is used. A name that is
                // not numeric leaves googleBackupTime as it was.
                if (fileList != null && fileList.size > 1) {
                    try {
                        me.googleBackupTime = fileList[fileList.size - 2].name.toLong()
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }
                }
                if (me.googleBackupTime < 0) {
                    status.google = -88L
                } else {
                    status.google = me.googleBackupTime
                }
                DebugLog.debugLog(TAG, "Google:" + status.google)
            }

            if (checkCocoro) {
                me.cocoroTime = -1
                if (me.networkConnected) {
                    // Checked in this order: offline gives -1, no link token gives -4, and missing
                    // permissions give -3. Only after those checks does the CHECKDATA thread run.
                    if (CocoroPrefs.hasLinkToken(me.context)) {
                        val permissions = if (extended) accountPermissions else phonePermissions
                        if (!PermissionUtils.hasAllPermissions(me.context, permissions)) {
                            status.cocoro = -3L
                        } else {
                            val context = me.context
                            if (CocoroPrefs.hasLinkToken(context)) {
                                val helperThread = LoginHelperThread(me.context, LoginHelper.Step.CHECKDATA, 3)
                                helperThread.start()
                                helperThread.join()
                                // The stored backup time is read after join. A thread result of -7
                                // reports -88 whatever time is stored, and a negative stored time
                                // also reports -88.
                                me.cocoroTime = CocoroPrefs.getBackupTime(context)
                                if (helperThread.result == -7) {
                                    status.cocoro = -88L
                                } else {
                                    status.cocoro = if (me.cocoroTime < 0) {
                                        -88L
                                    } else me.cocoroTime
                                }
                            }
                        }
                    } else {
                        // 未ペアリング
                        status.cocoro = -4L
                    }
                } else {
                    // オフライン
                    status.cocoro = -1L
                }
                DebugLog.debugLog(TAG, "Cocoro:" + status.cocoro)
            }
            if (me.networkConnected && (checkDrive || checkCocoro)) {
                me.hideDialog(dlg)
            }

            // The status is delivered only after the dialog is hidden. A null listener simply
            // discards it.
            listener?.onBackupStatus(status)
        }

        /**
         * Used for the SD check when extended is true.
         */
        val storagePermissions = arrayOf(
            Manifest.permission.READ_CONTACTS,
            "android.permission.GET_ACCOUNTS",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
        )

        /**
         * Used for the Drive and link-token checks when extended is true.
         */
        @JvmField
        val accountPermissions = arrayOf(
            Manifest.permission.READ_CONTACTS,
            "android.permission.GET_ACCOUNTS"
        )

        private val fullPermissions = arrayOf(
            Manifest.permission.READ_CONTACTS,
            "android.permission.GET_ACCOUNTS",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE"
        )

        /**
         * phonePermissions, contactPhonePermissions and phoneNumberPermissions hold the same three
         * entries.
         */
        val phonePermissions = arrayOf(
            Manifest.permission.READ_CONTACTS,
            "android.permission.GET_ACCOUNTS",
            "android.permission.READ_PHONE_NUMBERS"
        )

        val contactPhonePermissions = arrayOf(
            Manifest.permission.READ_CONTACTS,
            "android.permission.GET_ACCOUNTS",
            "android.permission.READ_PHONE_NUMBERS"
        )

        private val phoneNumberPermissions = arrayOf(
            Manifest.permission.READ_CONTACTS,
            "android.permission.GET_ACCOUNTS",
            "android.permission.READ_PHONE_NUMBERS"
        )

        /**
         * The SD check uses this set when extended is false.
         */
        @JvmField
        val defaultPermissions = phoneNumberPermissions
    }
}
