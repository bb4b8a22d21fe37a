/*
 * Deletes expansion files left from other versions. Each regular file in the app's OBB folder
 * whose name ends with the package name plus .obb is removed, unless it matches the expansion file
 * name for the current resource version. A null folder or listing deletes nothing.
 */
package app.content

import android.content.Context
import app.util.DebugLog
import com.google.android.vending.expansion.downloader.Helpers

fun cleanOldObbs(context: Context) {
    val versionCode = ExpansionClientBase.getResourceVersion(context)
    val packageName = context.packageName
    val currentObb = Helpers.getExpansionAPKFileName(context, true, versionCode)
    val dumpDelete = listOf(currentObb)

    val obbDir = context.obbDir

    obbDir?.let {
        val files = it.listFiles()?.toList()
        files?.forEach { file ->
            val obb2Delete = file.name
            if (file.isFile &&
                    obb2Delete.endsWith("$packageName.obb") &&
                    !dumpDelete.contains(obb2Delete)) {
                DebugLog.debugLog("ObbCleaner", "delete old OBB:$obb2Delete")
                file.delete()
            }
        }
    }
}
