/*
 * Downloads one encrypted restaurant file named by fileName, decrypts it with the given password,
 * and hands the text to GourmetColumns to replace the rows of prefCode. Its URL follows
 * GourmetDownloader's test-server flag, as the list download's URL does.
 */
package app.download3

import android.content.Context
import app.device2.Logger2
import java.io.IOException
import java.io.InputStream

class GourmetDataDownloader(
    context: Context,
    private val password: String,
    private val fileName: String,
    private val prefCode: String,
    callback: ContentsCallback?
) : app.download2.ConfiguredServerDownloadJob(context, callback) {

    init {
        setToken("GET")
    }

    override fun getName(): String =
        "GourmetData"

    override fun getUrl(): String =
        app.download2.ServerUrls.getFileBaseUrl(GourmetDownloader.useTestServer) + fileName

    @Throws(IOException::class)
    public override fun readStream(inputStream: InputStream): Boolean {
        Logger2.debug("GourmetDataDownloadContents", "onCompleteDownload $fileName")
        val reader = EncryptedStreams.decryptReader(inputStream, password)
        GourmetColumns.parseAndInsert(context, prefCode, reader)
        // Returns true whenever parsing returns; exceptions from decryption or parsing propagate
        // instead.
        return true
    }

    companion object {
    }
}
