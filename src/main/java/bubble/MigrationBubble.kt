package bubble

import android.content.Context
import android.content.Intent
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.backup.PendingRestoreFiles
import jp.co.welrirel.android.emopar.preference.SettingRestoreData2

/**
 * Asks for the data handed over from the previous device: shown while the backup's files wait in
 * the restore folder, and done once SettingRestoreData2 has restored them.
 */
class MigrationBubble(private val context: Context) :
    Bubble(context, context.getString(R.string.migrationPendingBubbleMsg), 4) {
    override fun getIntent(): Intent? {
        return Intent(context, SettingRestoreData2::class.java)
    }

    override val isCompleted: Boolean
        get() = PendingRestoreFiles.listBackupFiles(context) == null
}
