/*
 * Second stage of the chain. It downloads an encrypted index in which each line names a
 * per-prefCode data file. For each prefCode in list whose index date is newer than its stored
 * update time, it schedules a GourmetLocalDataDownload ten seconds ahead on the shared manager.
 * When a data job completes, the job saves the index time and an expiry 90 days later, then
 * forwards the result to callback.
 */
package app.download3

import android.content.Context
import app.db.GourmetDataAccess
import app.device2.Logger2
import app.download2.ConfiguredServerDownloadJob
import app.download2.ContentsDownloadManager
import app.download2.ServerUrls
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * 地域グルメダウンロードJOB.
 */
class GourmetLocalListDownload(
    context: Context,
    private val pass: String,
    private val list: List<String>?,
    mgr: ContentsDownloadManager,
    private val callback: ContentsCallback?,
) : ConfiguredServerDownloadJob(context, null) {
    val downloadManager: ContentsDownloadManager = mgr

    init {
        token = "GET"
    }

    override fun getName(): String =
        "GourmetLocalList"
    override fun getUrl(): String =
        ServerUrls.getBaseUrl(GourmetLocalDownload.debugMode) + "gourmet/list/list_gourmet"

    override fun readStream(inputStream: InputStream) : Boolean {

        Logger2.debug(TAG, "onCompleteDownload list")

        val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        val reader = EncryptedStreams.decryptReader(inputStream, pass)

        /*
         * 更新確認
         */
        // ダウンロード履歴を見て更新がなければ新たにリクエストスタックしない
        val now = System.currentTimeMillis()
        // Runs before the loop, so every getUrl timestamp lookup below reads status after
        // clearExpired.
        GourmetDataAccess.clearExpired(this.context, "GourmetLocal", now)

        reader.forEachLine { packedLine ->

            val info = packedLine.split("_", ".")
            val prefCode = info[1]
            // SimpleDateFormat.parse throws on a malformed date instead of returning null.
            val updateTimeLocal = inputFormat.parse(info[2])?.time ?: 0L

            val dbUpdateTime =
                GourmetDataAccess.getUpdateTimestamp(this.context, "GourmetLocal", prefCode)

            // A null list returns for every line, so nothing is scheduled; otherwise only
            // prefCodes contained in list go on.
            if (list?.contains(info[1]) ?: return@forEachLine) {
                // Only a strictly older stored time triggers a download; an equal time counts as
                // current.
                if (dbUpdateTime < updateTimeLocal) {
                    Logger2.debug(TAG, "Add download stack $packedLine")

                    // ダウンロードしDB登録AsyncのRequestを作成
                    val dl = GourmetLocalDataDownload(this.context, pass, packedLine, prefCode) {
                            Logger2.debug(TAG, "Download completed: $packedLine")
                            // 90日後 TODO: マジックナンバー
                            val date =
                                System.currentTimeMillis() + TimeUnit.DAYS.toMillis(90)
                            // アップデート日時をDBに登録
                            GourmetDataAccess.saveUpdateStatus(this.context,
                                "GourmetLocal", prefCode, updateTimeLocal, date)

                            // it is the completion value from the data job, forwarded unchanged
                            // after the status is saved.
                            callback?.onComplete(it)
                        }

                    // リクエストスタックに追加
                    downloadManager.schedule(
                        dl,
                        System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10))

                } else {
                    Logger2.debug(TAG,
                        "Skip download prefCode[$prefCode]: no update")
                }
            }
        }

        Logger2.debug(TAG, "All add download stack completed")

        reader.close()
        return true
    }

    companion object {
        private const val TAG = "GourmetLocalListDownloadContents"
    }
}
