/*
 * Downloads one encrypted news file for a prefCode from the file base URL. It decrypts the file
 * with pass and passes the reader to LocalNewsParser.insertRecords.
 */
package app.download3

import android.content.Context
import app.device2.Logger2
import app.download2.ConfiguredServerDownloadJob
import app.download2.ServerUrls
import java.io.InputStream

/**
 * 地域ニュースダウンロード.
 */
class LocalNewsDataDownload(
    context: Context,
    private val pass: String,
    private val fileName: String,
    private val prefCode: String,
    callback: ContentsCallback?,
) : ConfiguredServerDownloadJob(context, callback) {
    /**
     * The init block runs after the base constructor, so "GET" replaces any token the base job
     * set.
     */
    init {
        token = "GET"
    }

    override fun getName(): String =
        "LocalNewsData"
    /**
     * Uses LocalNewsDownloadTask.debugMode, not the gourmet flag, to pick the base URL. The file name
     * is appended as is.
     */
    override fun getUrl(): String =
        ServerUrls.getFileBaseUrl(LocalNewsDownloadTask.debugMode) + fileName

    /**
     * Reports success once insertRecords returns; an exception thrown there propagates out of
     * readStream.
     */
    override fun readStream(inputStream: InputStream) : Boolean {
        Logger2.debug(TAG, "onCompleteDownload $fileName")
        val reader = EncryptedStreams.decryptReader(inputStream, pass)
        LocalNewsParser.insertRecords(context, prefCode, reader)
        return true
    }

    companion object {
        private const val TAG = "LocalNewsDataDownloadContents"
    }
}
