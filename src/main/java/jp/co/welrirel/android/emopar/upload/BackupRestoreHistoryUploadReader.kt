/*
 * Reports the stored backup and restore events under the key backup_restore, but only those whose
 * timestamps fall inside the requested window.
 */
package jp.co.welrirel.android.emopar.upload

import android.content.Context
import app.db.SharedDataStore
import org.json.JSONObject

class BackupRestoreHistoryUploadReader : UploadDataSource {
    override fun getKey(): String {
        return "backup_restore"
    }

    override fun collectData(context: Context, startTime: Long, endTime: Long): Any {
        val json = JSONObject()
        // Backup
        val backupActivity = SharedDataStore.getString(context, "backup_activity", null)
        val backupType = SharedDataStore.getString(context, "backup_type", null)
        // -1 marks a missing timestamp, and the check below rejects it along with any value
        // outside startTime..endTime, both ends inclusive.
        val backupTime = SharedDataStore.getLong(context, "backup_timestamp", -1)
        // The activity, the type and an in-range time must all be present, or no backup field is
        // written; with a window of 1000..2000, a backupTime of 2000 is included and 2001 is left
        // out.
        if (backupActivity != null && backupType != null && backupTime >= 0
            && startTime <= backupTime && backupTime <= endTime) {
            json.put("backup_activity", backupActivity)
            json.put("backup_type", backupType)
            json.put("backup_timestamp", backupTime)
        }
        // Restore
        val restoreActivity = SharedDataStore.getString(context, "restore_activity", null)
        val restoreType = SharedDataStore.getString(context, "restore_type", null)
        val restoreTime = SharedDataStore.getLong(context, "restore_timestamp", -1)
        // Restore is judged on its own, so the result may hold backup only, restore only, both, or
        // neither.
        if (restoreActivity != null && restoreType != null && restoreTime >= 0
            && startTime <= restoreTime && restoreTime <= endTime) {
            json.put("restore_activity", restoreActivity)
            json.put("restore_type", restoreType)
            json.put("restore_timestamp", restoreTime)
        }
        // When no event qualifies, the result is an empty JSONObject, not null.
        return json
    }
}
