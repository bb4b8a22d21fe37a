/*
 * Fetches the encrypted list of restaurant file names and schedules a GourmetDataDownloader for
 * each wanted prefecture whose file is newer than its stored update time. Each list line is split
 * into a prefecture code and a date. The date is compared with GourmetDataAccess's timestamp for
 * that code and, if newer, the file is queued on the download manager ten seconds ahead. When a
 * file download completes, its callback records the file date with a 90-day expiry and then
 * forwards the result to the caller's callback.
 */
package app.download3

import android.content.Context
import app.db.GourmetDataAccess
import app.device2.Logger2
import app.download2.ContentsDownloadManager
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit

class GourmetListDownloader(
    context: Context,
    private val password: String,
    private val lines: List<String>?,
    val downloadManager: ContentsDownloadManager,
    private val callback: ContentsCallback?
) : app.download2.ConfiguredServerDownloadJob(context, null) {

    init {
        setToken("GET")
    }

    override fun getName(): String =
        "GourmetList"

    override fun getUrl(): String =
        app.download2.ServerUrls.getBaseUrl(GourmetDownloader.useTestServer) + "restaurant/list/list_restaurant"

    @Throws(IOException::class)
    public override fun readStream(inputStream: InputStream): Boolean {
        Logger2.debug("GourmetListDownloadContents", "onCompleteDownload list")
        val locale = java.util.Locale.getDefault()
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", locale)
        val reader = EncryptedStreams.decryptReader(inputStream, password)
        // Expired update records are removed before any comparison is made.
        GourmetDataAccess.clearExpired(context, "Gourmet", System.currentTimeMillis())
        reader.forEachLine { line ->
            // File names carry the prefecture code and the update date
            val parts = line.split("_", ".")
            // Splitting on both "_" and "." puts the code at index 1 and the date at index 2 for a
            // name shaped prefix_CODE_DATE.ext. A name with fewer parts throws here.
            val prefCode = parts[1]
            val parsedDate = dateFormat.parse(parts[2])
            // parse throws on a date that does not match "yyyy-MM-dd"; a null result maps to 0.
            val timestamp = if (parsedDate != null) parsedDate.getTime() else 0L
            val gourmetRequestAt = GourmetDataAccess.getUpdateTimestamp(
                context,
                "Gourmet",
                prefCode
            )
            // Codes not in the list, or a null list, are ignored without a log.
            val lines1 = lines
            if (lines1 != null && lines1.contains(parts[1])) {
                // Equal timestamps also skip, so a file is fetched only when its date is strictly
                // after the stored one.
                if (gourmetRequestAt >= timestamp) {
                    Logger2.debug(
                        "GourmetListDownloadContents",
                        "Skip download prefCode[$prefCode]: no update"
                    )
                    return@forEachLine
                }
                Logger2.debug("GourmetListDownloadContents", "Add download stack $line")
                val downloadContext = context
                val filePassword = password
                val onDownloaded = ContentsCallback { z ->
                    Logger2.debug("GourmetListDownloadContents", "Download completed: " + line)
                    // The stored expiry is 90 days after the download completes, not after it was
                    // scheduled.
                    val currentTimeMillis =
                        System.currentTimeMillis() + TimeUnit.DAYS.toMillis(90)
                    GourmetDataAccess.saveUpdateStatus(
                        context,
                        "Gourmet",
                        prefCode,
                        timestamp,
                        currentTimeMillis
                    )
                    callback?.onComplete(z)
                }
                val dataDownloader = GourmetDataDownloader(downloadContext, filePassword, line, prefCode, onDownloaded)
                // Each file is scheduled ten seconds from now. Every matching line is queued in
                // this one pass before the reader is closed.
                downloadManager.schedule(
                    dataDownloader,
                    System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10)
                )
            }
        }
        Logger2.debug("GourmetListDownloadContents", "All add download stack completed")
        reader.close()
        return true
    }

    companion object {
    }
}
