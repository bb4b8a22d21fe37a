/*
 * Starts the spot download chain. Once spotList is assigned, it fetches a bzip2-compressed text
 * whose content, with newlines removed, becomes the decryption password. It then launches
 * Spot2ListDownload with a copy of spotList, the shared download manager and the completion
 * callback. Its useTestServer flag also selects the server for the list and data jobs.
 */
package app.download3

import android.content.Context
import app.device2.Logger2
import app.download2.ConfiguredServerDownloadJob
import app.download2.ContentsDownloadManager
import app.download2.ServerUrls
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream as Bzip2InputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

class Spot2TextDownload(context: Context, callback: ContentsCallback?, private val completeCallback: ContentsCallback?) : ConfiguredServerDownloadJob(context, callback) {
    override fun getName(): String {
        return "Spot2"
    }

    init {
        token = "GET"
    }

    /**
     * Must be assigned before the job runs; while it is null, getUrl returns no URL.
     */
    var spotList: List<String>? = null
        get() = field

    override fun getUrl(): String? {
        Logger2.debug("Spot2DownloadContents", "getURL")
        return if (spotList == null) {
            null
        } else ServerUrls.getBaseUrl(useTestServer) + "spot/list/text_spot"
    }

    private val downloadManager: ContentsDownloadManager

    init {
        // The shared manager instance is also used by the list job to schedule the data downloads.
        downloadManager = ContentsDownloadManager.getInstance(context)
    }

    @Throws(IOException::class)
    override fun readStream(inputStream: InputStream): Boolean {
        Logger2.debug("Spot2DownloadContents", "onCompleteDownload $spotList")
// zip open
        val zip = Bzip2InputStream(inputStream)
        // text open
        val isr = InputStreamReader(zip)
        // password取り出し
        val password = isr.readText().replace("\n", "")
        // toList passes a snapshot, so reassigning spotList afterwards does not change the running
        // list job.
        Spot2ListDownload(context, password, spotList?.toList(), downloadManager, completeCallback).executeWith(context)
        // テキスト閉じとく
        isr.close()
        return true
    }

    companion object {
        @JvmField
        var useTestServer = false
    }
}
