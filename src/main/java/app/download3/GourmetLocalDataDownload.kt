/*
 * Downloads one encrypted data file for a single prefCode and stores its contents. The file is
 * named by fileName and fetched from the file base URL. It is decrypted with pass, and the reader
 * goes to GourmetLocalInsertUtil, which replaces that prefCode's stored records.
 */
package app.download3

import android.content.Context
import app.device2.Logger2
import app.download2.ConfiguredServerDownloadJob
import app.download2.ServerUrls
import java.io.InputStream

class GourmetLocalDataDownload(
    context: Context,
    private val pass: String,
    private val fileName: String,
    private val prefCode: String,
    callback: ContentsCallback?,
) : ConfiguredServerDownloadJob(context, callback) {
    init {
        token = "GET"
    }

    override fun getName(): String =
        "GourmetLocalData"

    /**
     * The debug flag comes from GourmetLocalDownload's companion, so the index and data jobs
     * switch servers together.
     */
    override fun getUrl(): String =
        ServerUrls.getFileBaseUrl(GourmetLocalDownload.debugMode) + fileName

    override fun readStream(inputStream: InputStream) : Boolean {
        Logger2.debug(TAG, "onCompleteDownload $fileName")
        val reader = EncryptedStreams.decryptReader(inputStream, pass)
        GourmetLocalInsertUtil.insertAll(context, prefCode, reader)
        return true
    }

    companion object {
        private const val TAG = "GourmetLocalDataDownloadContents"
    }
}
