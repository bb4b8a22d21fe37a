/*
 * Decrypts the list of available per-prefecture spot files, purges expired records, and for each
 * listed file schedules a Spot2DataDownload ten seconds later. A file is scheduled only if its
 * prefecture is in the requested list and its date is newer than the stored timestamp. When a data
 * job completes, the file date is saved with a 90-day expiry and the outcome goes to this job's
 * own callback. The base class gets a null callback.
 */
package app.download3

import android.content.Context
import app.db.SpotRepository
import app.device2.Logger2
import app.download2.ConfiguredServerDownloadJob
import app.download2.ContentsDownloadManager
import app.download2.ServerUrls
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

class Spot2ListDownload(context: Context, private val password: String, private val spotList: List<String>?, val downloadManager: ContentsDownloadManager, private val callback: ContentsCallback?) : ConfiguredServerDownloadJob(context, null) {
    override fun getName(): String {
        return "Spot2List"
    }

    init {
        token = "GET"
    }

    override fun getUrl(): String {
        return ServerUrls.getBaseUrl(Spot2TextDownload.useTestServer) + "spot/list/list_spot"
    }

    @Throws(IOException::class)
    override fun readStream(inputStream: InputStream): Boolean {
        Logger2.debug("Spot2ListDownloadContents", "onCompleteDownload list")
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val text = EncryptedStreams.decryptReader(inputStream, password)
        SpotRepository.deleteExpired(context, System.currentTimeMillis())
        text.forEachLine {
            // A name shaped like "x_13_yyyy-MM-dd.ext" splits into ["x", "13", "yyyy-MM-dd",
            // "ext"]: index 1 is the prefecture code and index 2 the date. A line with fewer parts
            // throws an index error.
            val fileName = it.split("_", ".")
            val prefCode = fileName[1]
            // コンテンツのセット
            var fileUnixTime: Long = 0
            // Parsed as midnight in the default time zone; an unparsable date throws
            // ParseException rather than returning null.
            val unixTime = format.parse(fileName[2])
            if (unixTime != null)
            {
                fileUnixTime = unixTime.time
            }
            // DBのタイムスタンプ値を取得する
            val dbTimeUnix = SpotRepository.getLastUpdateTimestamp(context, prefCode)
            // With a null spotList nothing is scheduled, though the list is still read and expired
            // records are still purged.
            if (spotList != null && spotList.contains(fileName[1]))
            {
                // An equal timestamp also counts as up to date.
                if (dbTimeUnix >= fileUnixTime)
                {
                    Logger2.debug("Spot2ListDownloadContents", "Skip download prefCode[$prefCode]: no update")
                    return@forEachLine
                }
                Logger2.debug("Spot2ListDownloadContents", "Add download stack $it")
                val downloadJob = Spot2DataDownload(context, password, it, prefCode) { skip: Boolean ->
                    onDownloadComplete(it, prefCode, fileUnixTime, skip)
                }
                // Every file gets roughly the same 10-second delay from the moment it is
                // scheduled.
                downloadManager.schedule(downloadJob, System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10))
            }
        }
        Logger2.debug("Spot2ListDownloadContents", "All add download stack completed")
        text.close()
        return true
    }

    /**
     * Records the file date even when skip is true, then forwards skip to the callback once per
     * completed file.
     */
    private fun onDownloadComplete(fileName: String, prefCode: String, fileUnixTime: Long, skip: Boolean) {
        Logger2.debug("Spot2ListDownloadContents", "Download completed: $fileName")
        val expTime = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(90)
        SpotRepository.saveLastUpdate(context, prefCode, fileUnixTime, expTime)
        callback?.onComplete(skip)
    }

    companion object
}
