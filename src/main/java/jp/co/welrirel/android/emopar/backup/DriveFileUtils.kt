@file:JvmName("DriveFileUtils")

package jp.co.welrirel.android.emopar.backup

import com.google.api.services.drive.model.File

/**
 * Search the newest file whose name ends with the given extension
 */
fun List<File>.findNewestFile(
    ext: String
): File? {
    val list = filter { it.name.endsWith(ext) }
    // Sorted by creation time, newest first; null when no name ends with ext.
    return list.sortedWith { o1, o2 ->
        compareValues(o2.createdTime.value, o1.createdTime.value)
    }.take(1).getOrNull(0)
}
