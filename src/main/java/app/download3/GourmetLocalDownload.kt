/*
 * First stage of the gourmet download chain. Once list is set, it fetches a bzip2-compressed text
 * whose content, with newlines removed, becomes the passphrase. It then starts
 * GourmetLocalListDownload with that passphrase and a copy of list. downloadCallback goes to the
 * base job, while callback is only forwarded to the list job and, through it, to each data job.
 */
package app.download3

import android.content.Context
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream
import app.device2.Logger2
import app.download2.ConfiguredServerDownloadJob
import app.download2.ContentsDownloadManager
import app.download2.ServerUrls
import java.io.InputStream
import java.io.InputStreamReader

class GourmetLocalDownload(
    context: Context,
    downloadCallback: ContentsCallback?,
    private val callback: ContentsCallback?,
) : ConfiguredServerDownloadJob(context, downloadCallback) {
    init {
        token = "GET"
    }

    override fun getName(): String =
        "GourmetLocal"

    override fun getUrl(): String? {
            Logger2.debug(TAG, "getURL")
            // Returns null until list is assigned, so list must be set before the job runs.
            if (list == null) return null
            return ServerUrls.getBaseUrl(debugMode) + "gourmet/list/text_gourmet"
        }

    private val downloadManager = ContentsDownloadManager.getInstance(this.context)
    var list: List<String>? = null

    override fun readStream(inputStream: InputStream) : Boolean {
        Logger2.debug(TAG, "onCompleteDownload $list")
        val reader =
            InputStreamReader(BZip2CompressorInputStream(inputStream))
        val passphrase = reader.readText().replace("\n", "")
        // list?.toList() passes a snapshot, so later changes to list do not reach the started job.
        GourmetLocalListDownload(context, passphrase, list?.toList(), downloadManager, callback)
            .executeWith(context)
        reader.close()
        return true
    }

    companion object {
        private const val TAG = "GourmetLocalDownloadContents"

        @JvmField
        var debugMode = false
    }
}
