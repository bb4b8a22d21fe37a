/*
 * Starts the restaurant download chain. It fetches a bzip2-compressed text and uses it to start a
 * GourmetListDownloader for the prefecture codes held in prefCodes. The constructor's listener
 * goes to the base job, while callback is passed down the chain to each file download. prefCodes
 * must be set before the URL is requested, because getUrl returns null while it is null.
 */
package app.download3

import android.content.Context
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream
import app.device2.Logger2
import app.download2.ContentsDownloadManager
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

class GourmetDownloader(
    context: Context,
    listener: ContentsCallback?,
    private val callback: ContentsCallback?
) : app.download2.ConfiguredServerDownloadJob(context, listener) {

    var prefCodes: List<String>? = null

    private val downloadManager: ContentsDownloadManager =
        ContentsDownloadManager.getInstance(this.context)

    init {
        setToken("GET")
    }

    override fun getName(): String =
        "Gourmet"

    override fun getUrl(): String? {
            Logger2.debug("GourmetDownloadContents", "getURL")

            return if (prefCodes == null) {
                null
            } else {
                app.download2.ServerUrls.getBaseUrl(useTestServer) + "restaurant/list/text_restaurant"
            }
        }

    @Throws(IOException::class)
    public override fun readStream(inputStream: InputStream): Boolean {
        Logger2.debug("GourmetDownloadContents", "onCompleteDownload $prefCodes")
        val bzip2Stream = BZip2CompressorInputStream(inputStream)
        val reader = InputStreamReader(bzip2Stream)
        // All newlines are removed. The resulting text is passed as the password argument of
        // GourmetListDownloader, and prefCodes becomes its list of wanted codes.
        val lines = reader.readText()
            .replace("\n", "")
        // toList makes a new list, so later changes to prefCodes do not reach the list downloader.
        val prefCodeList = prefCodes?.let { it.toList() }
        GourmetListDownloader(
            context,
            lines,
            prefCodeList,
            downloadManager,
            callback
        ).executeWith(context)
        reader.close()
        return true
    }

    companion object {
        /**
         * The list and file downloaders read this same flag when building their URLs.
         */
        @JvmField
        var useTestServer = false
    }
}
