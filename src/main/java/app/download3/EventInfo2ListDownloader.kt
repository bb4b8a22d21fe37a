/*
 * Reads the decrypted list of per-prefecture files and schedules a data download for each
 * prefecture in entries whose file is newer than its stored last-update time. Each list line is a
 * file name split on '_' and '.' into a prefecture code and a yyyy-MM-dd date. The saved time
 * moves forward only when a scheduled download reports success, and the outer callback hears every
 * completion.
 */
package app.download3

import android.content.Context
import app.db.repository
import app.device2.Logger2
import app.download2.ConfiguredServerDownloadJob
import app.download2.ContentsDownloadManager
import app.download2.ServerUrls
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * When entries is null, no prefecture is scheduled. pass both decrypts the list and is handed on
 * to each data download.
 */
class EventInfo2ListDownloader(
    context: Context,
    private val pass: String,
    private val entries:List<String>?,
    val manager:ContentsDownloadManager,
    private val callback: ContentsCallback?
    ) : ConfiguredServerDownloadJob(context, null) {

    companion object DownloaderCompanion

    init {
        setToken("GET");
    }
    override fun getName(): String {
        return "EventInfo2List"
    }

    override fun getUrl(): String {
        return ServerUrls.getBaseUrl(EventInfo2Download.useStaging) + "list"
    }

    override fun readStream(inputStream: InputStream): Boolean {
        Logger2.debug("EventInfo2ListDownloadContents", "onCompleteDownload list")

        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val isr = EncryptedStreams.decryptReader(inputStream, pass)

        // Runs once per list read, before any scheduling, with the current time as the cutoff.
        repository.deleteExpired(context, System.currentTimeMillis())
        isr.forEachLine {
            // A line code_yyyy-MM-dd.ext splits into code, date and extension, so index 0 holds
            // the prefecture and index 1 the date.
            val fileInfo = it.split("_", ".")
            val prefCode = fileInfo[0] //県番号
            val lastUpdateDate = simpleDateFormat.parse(fileInfo[1]) //最終更新日

            var lastUpdateTimeStamp: Long = 0
            if (lastUpdateDate != null) {
                lastUpdateTimeStamp = lastUpdateDate.time
            }
            //保存済みの最終更新日を取得
            val lastUpdate = repository.getLastUpdateTimestamp(context, prefCode)
            //保存対象の都道府県であることを確認
            if (entries != null && entries.contains(fileInfo[0])) {
                // Equal times count as up to date, so a file is fetched only when its date is
                // strictly later than the saved one.
                if (lastUpdate >= lastUpdateTimeStamp) {
                    //更新されていない場合はスキップ
                    Logger2.debug(
                        "EventInfo2ListDownloadContents",
                        "Skip download prefCode[" + prefCode + "]: no update"
                    )
                    return@forEachLine
                } else {
                    Logger2.debug("EventInfo2ListDownloadContents", "Add download stack $it")

                    //callback
                    val onDownloaded = ContentsCallback { isSuccess ->
                        Logger2.debug(
                            "EventInfo2ListDownloadContents",
                            "Download completed: " + it
                        )

                        //最終更新時間をDBに保存
                        if (isSuccess) {
                            // prefCode and lastUpdateTimeStamp are captured per line, so each
                            // callback saves its own prefecture's date.
                            repository.saveLastUpdate(context, prefCode, lastUpdateTimeStamp)
                        }

                        callback?.onComplete(isSuccess)
                    }
                    // The whole list line is passed on as the file name for the data download.
                    val downloadJob =
                        EventInfo2DataDownload(
                            context,
                            pass,
                            it,
                            prefCode,
                            onDownloaded)

                    //10秒後に実行
                    manager.schedule(downloadJob, System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10))

                }
            }
        }
        Logger2.debug("EventInfo2ListDownloadContents", "All add download stack completed")

        isr.close()
        // Returns true even when no prefecture was scheduled.
        return true
    }

}
