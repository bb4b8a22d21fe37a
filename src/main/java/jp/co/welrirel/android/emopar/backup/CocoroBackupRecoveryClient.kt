/*
 * Restores a backup fetched through the link-token service. resolveBackupPath downloads the file
 * and records its path. checkBackupRecords then reads that file into backupRecords and compares
 * the stored start time with the current one. restoreBackup validates the same path with the same
 * password. A separate temporary backup of the current files can be written and located through
 * the tmp methods.
 */
package jp.co.welrirel.android.emopar.backup

import android.content.Context
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroPrefs
import app.db.OperatingTimeStore
import app.util.DebugLog
import java.io.File

class CocoroBackupRecoveryClient(private val context: Context, var password :String) {

    /**
     * Stays empty until resolveBackupPath succeeds. The methods below all read this field.
     */
    var backupPath: String = ""

    private val backupRecords = ArrayList<Restorable>()


    /**
     * 日常使用しているファイル群をバックアップファイルを作成する
     */
    fun saveTmpBackupFile(): Int {
        // The temporary file name matches the one getTmpBackupFilePath looks for.
        return BackupHelper.backupToFile(context, password , "tmp_backup_file.ebk")
    }

    /**
     * 上記 [.saveTmpBackupFile] で作成したバックアップファイルのパス情報を取得する
     *
     * @return バックアップのパスが返る。 存在しない場合は空文字
     */
    fun getTmpBackupFilePath(): String {
        val tmpPath = BackupHelper.getLocalBackupDir(context) + "tmp_backup_file.ebk"
        if (File(tmpPath).exists()) {
            return tmpPath
        } else {
            return ""
        }
    }

    /**
     * ココロIDからバックアップファイルを取得し、そのパス情報を返す
     *
     * @return 取得できた場合はバックアップファイルのパス情報。できなかった場合はそれまでの値
     */
    fun resolveBackupPath(): String {
        // No account is passed because getFileFromCocoroId does not use one.
        val stateManager = BackupStateManager(context, null)
        val res = stateManager.getFileFromCocoroId()
        // Only a result of 0 replaces the path.
        if (res == 0) {
            backupPath = CocoroPrefs.getLinkTokenFileName(context)
        }
        return backupPath
    }

    /**
     * 復元対象のバックアップファイルを読み込み、記録されている稼働開始時刻をチェックする
     *
     * @return 問題なければ 0、記録された開始時刻が現在の稼働開始時刻以降の場合は -2、
     * 読み込み結果が -12 の場合は 0、それ以外の読み込みエラーの場合は -1 が返る。
     */
    fun checkBackupRecords(): Int {
        var result = 0
        val obj = backupRecords
        val res = BackupHelper.readBackupFile(context, password, backupPath, obj)
        // A read result of -12 passes the check without examining any records.
        if (res == -12) {
            return 0
        }
        if (res != 1) {
            return -1
        }

        for (restorable in backupRecords) {
            if (restorable is OperationHistoryDBRecord) {
                val rec = restorable
                val currentOperatingStartTime = OperatingTimeStore.getStartTime(context)
                DebugLog.debugLog(TAG, "backup startTime:" + rec.mStartTime + "  current startTime:" +
                        currentOperatingStartTime
                )
                // 最後に見つかった履歴の結果を採用する
                result = if (rec.mStartTime < currentOperatingStartTime) 0 else -2
            }
        }
        return result
    }

    /**
     * 上記 [.checkBackupRecords] でチェックOKの復元対象データを使ってリストアを実行する
     *
     * @return リストアに失敗した場合はエラーコードが返る
     */
    fun restoreBackup(): Int {
        return BackupHelper.validateBackupFile(context, password , backupPath)
    }

    companion object {
        private const val TAG = "CocoroBackupRecoveryClient"
    }
}
