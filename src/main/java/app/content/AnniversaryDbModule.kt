/*
 * Describes the anniversary database as an installable module: a display name, a version key, an
 * installed check that compares the database's recorded last update time with a numeric version
 * from resources, and delivery handling that unpacks a bundled archive into the folder holding
 * anniversary.db. Only asset delivery (partCount 1) does any work, and cleanup deletes the whole
 * database.
 */
package app.content

import android.content.Context
import app.db.AnniversaryDao
import app.device.InternalContentConnector
import app.util.DebugLog

internal class AnniversaryDbModule(private val context: Context) : ExternalModule {

    override fun getName(): String {
        return context.getString(R.string.install_action_anniversary)
    }

    override fun isEnabled(): Boolean {
        return true
    }

    override fun getVersionKey(): String {
        return "ANNIVERSARY_VERSION"
    }

    override val isInstalled: Boolean
        get() {
            val lastUpdate = AnniversaryDao.getLastUpdateTime(context)
            // toLong throws NumberFormatException unless the resource string is a plain integer;
            // with appVersion 5, a lastUpdate of 5 or more counts as installed and 4 does not.
            val appVersion = context.resources.getString(R.string.app_version_anniversary_db).toLong()
            DebugLog.debugLog(TAG, "[DEBUG]lastUpdate: $lastUpdate ... $appVersion")
            return lastUpdate >= appVersion
        }

    val archiveName: String
        get() = "oanv.7z"


    override fun onContentsDelivered(partCount: Int, downloadDir: String) {
        if (partCount == 1) {
            // when download is Assets
            val resolver = context.contentResolver
            DebugLog.debugLog(TAG, "onContentsDelivered assets!")
            // Extraction is bracketed by requestReplace(true) before and requestReplace(false)
            // after, so the DAO hears of both ends of the overwrite.
            AnniversaryDao.requestReplace(context, true)
            InternalContentConnector.extractAssetZip(context, archiveName,
                    context.getDatabasePath("anniversary.db").parent, false)
            AnniversaryDao.requestReplace(context, false)
            DebugLog.debugLog(TAG, "onContentsDelivered assets done!")
        }
    }

    override fun cleanup() {
        context.deleteDatabase("anniversary.db")
    }

    companion object {

        private const val TAG = "AnniversaryDBExternalModule"
    }
}
