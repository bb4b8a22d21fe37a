package app.download3

import android.content.Context
import app.device2.Logger2
import app.download2.ConfiguredServerDownloadJob
import app.download2.ServerUrls
import java.io.InputStream

/**
 * Downloads one prefecture's event file that the list named, decrypts it with the list's
 * passphrase and replaces that prefecture's events with its rows. Like Spot2DataDownload.
 */
class EventInfo2DataDownload(
    context: Context,
    private val pass: String,
    private val fileName: String,
    private val prefCode: String,
    callback: ContentsCallback?,
) : ConfiguredServerDownloadJob(context, callback) {
    init {
        token = "GET"
    }

    override fun getName(): String = "EventInfo2Data"

    override fun getUrl(): String = ServerUrls.getFileBaseUrl(EventInfo2Download.useStaging) + fileName

    override fun readStream(inputStream: InputStream): Boolean {
        Logger2.debug("EventInfo2DataDownloadContents", "onCompleteDownload $fileName")
        EventInfo2CsvParser.importEvents(context, prefCode, EncryptedStreams.decryptReader(inputStream, pass))
        return true
    }
}
