/*
 * Downloads one encrypted spot file by name, decrypts it with the password given by the list job,
 * and hands the reader to Spot2Parser to replace that prefecture's stored spots. The server switch
 * is read from Spot2TextDownload, so all spot jobs follow one flag.
 */
package app.download3

import android.content.Context
import app.device2.Logger2
import app.download2.ConfiguredServerDownloadJob
import app.download2.ServerUrls
import java.io.IOException
import java.io.InputStream

class Spot2DataDownload(context: Context, private val password: String, private val fileName: String, private val prefCode: String, callback: ContentsCallback?) : ConfiguredServerDownloadJob(context, callback) {
    override fun getName(): String {
        return "Spot2Data"
    }

    init {
        token = "GET"
    }

    override fun getUrl(): String? {
        return ServerUrls.getFileBaseUrl(Spot2TextDownload.useTestServer) + fileName
    }

    @Throws(IOException::class)
    override fun readStream(inputStream: InputStream): Boolean {
        Logger2.debug("Spot2DataDownloadContents", "onCompleteDownload $fileName")
        // Decryption failures surface from the parser's reads, not from this call.
        val isr = EncryptedStreams.decryptReader(inputStream, password)
        Spot2Parser.parseAndStore(context, prefCode, isr)
        return true
    }

    companion object
}
