/*
 * Installs event data per prefecture from a bundled archive of bz2-compressed CSV files, importing
 * only prefectures near the stored home location. Delivery first needs a home record and a
 * non-null set of nearby prefecture codes. The archive is then extracted into a cache work folder,
 * and each matching file is decompressed and parsed into the event store, with its date saved as
 * that prefecture's last update. The folder is deleted afterwards. Installed means at least one
 * event is stored, and cleanup clears all events.
 */
package app.content

import android.content.Context
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream as Bzip2InputStream
import app.citycode.CityCodeExplorer
import app.db.EventDbKt
import app.db.HomesDao
import app.device.FileUtility
import app.device.InternalContentConnector
import app.download3.EventInfo2CsvParser
import app.util.DebugLog
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

/*
 * イベントデータをインストールする
 * bz2形式で圧縮されたcsvファイルから、県単位で読み出し登録する
 *
 * ファイル名は 県コード_yyyy-MM-dd で始まり .bz2 で終わること
 */
internal class EventInfo2Module(private val context: Context) : ExternalModule {

    override fun getName(): String {
        return context.resources.getString(R.string.install_action_eventinfo2)
    }

    fun getArchiveName(): String {
        return "evntdata.7z"
    }

    override fun isEnabled(): Boolean {
        return true
    }

    override fun getVersionKey(): String {
        return "EVENTINFO2_VERSION"
    }

    override val isInstalled: Boolean
        get() {
            val eventCount = EventDbKt.countEvents(context)
            DebugLog.debugLog(TAG, "[DEBUG]eventCount=$eventCount")

            return eventCount > 0
        }

    override fun onContentsDelivered(partCount: Int, downloadDir: String) {
        val locale: Locale = Locale.getDefault()
        val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd", locale)

        // Without a home record there is no reference point, so delivery stops before anything is
        // extracted.
        val home = HomesDao.getHomeRecord(context) ?: return // nothing to do
        val nearbyPrefCodes = CityCodeExplorer.getInstance(context)
                .findPrefCodesNearby(home.location, 100000.0)

        if (nearbyPrefCodes == null) {
            return
        }


        if (partCount == 1) {
            // when download is Assets

            val cacheDir: File = this.context.cacheDir
            val workDir = File(cacheDir, "eventdata")


            InternalContentConnector.extractAssetZip(context, getArchiveName(), workDir.absolutePath, false)

            // The filter keeps entries by their name suffix alone.
            workDir.listFiles { file, str ->
                isBz2File(file, str)
            }?.forEach { file ->
                val attrs = file.name.split("_", ".")

                val prefCode = attrs[0]

                // only near pref
                if (prefCode !in nearbyPrefCodes) return@forEach

                val dateStr = attrs[1]
                val updateTime: Long = dateFormat.parse(dateStr)?.time ?: 0L // 0 when the date can't be parsed

                val inputStream = FileInputStream(file)
                val unZipped = Bzip2InputStream(inputStream)

                val isr = InputStreamReader(unZipped)

                EventInfo2CsvParser.importEvents(context, prefCode, isr)
                // The last update is recorded per prefecture only after that prefecture's import,
                // using the date taken from the file name.
                EventDbKt.saveLastUpdate(context, prefCode, updateTime)
            }


            // The work folder is removed only once the loop over every file has finished.
            FileUtility.deleteRecursively(workDir)

        }
    }




    private fun isBz2File(dir: File, name: String): Boolean {
        return name.endsWith(".bz2")
    }


    override fun cleanup() {
        EventDbKt.clearAll(context)
    }

    companion object {
        private const val TAG = "EventInfo2InitialDataExternalModule"
    }


}
