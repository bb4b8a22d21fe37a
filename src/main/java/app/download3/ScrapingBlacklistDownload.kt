/*
 * Fetches a JSON blacklist from the server and replaces the local blacklist table with it. The
 * body is a JSON object whose keys each map to an array of strings, and every string is stored
 * under its key. The job supplies its name, URL and stream handler by overriding the base download
 * job.
 */
package app.download3

import android.content.Context
import app.db.ScrapingBlacklistDao
import app.download2.ConfiguredServerDownloadJob
import app.download2.ServerUrls
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

class ScrapingBlacklistDownload(context: Context, callback: ContentsCallback?) : ConfiguredServerDownloadJob(context, callback) {
    override fun getName(): String {
        return "ScrapingContentsBlacklist"
    }

    init {
        token = "GET"
    }

    override fun getUrl(): String {
        return ServerUrls.getBaseUrl(useTestServer) + "blacklist"
    }

    @Throws(IOException::class)
    override fun readStream(inputStream: InputStream): Boolean {
        // The stored blacklist is wiped before the body is parsed, so a blank body leaves it
        // empty. If malformed JSON is hit partway, only the rows inserted before the error remain.
        InputStreamReader(inputStream).use { isr ->
            // Clear blacklist
            ScrapingBlacklistDao.deleteAllBlacklist(context)
            val content = isr.readText()
            if (!content.isBlank()) {
                try {
                    val root = JSONObject(content)
                    val rootKeys = root.keys()
                    while (rootKeys.hasNext()) {
                        val key = rootKeys.next()
                        val array = root.getJSONArray(key)
                        val size = array.length()
                        for (i in 0 until size) {
                            // The cast requires string elements; any other element type throws
                            // ClassCastException, which the JSONException handler below does not
                            // catch.
                            val blackLine = array[i] as String
                            ScrapingBlacklistDao.addBlacklistValue(context, key, blackLine)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    return false
                }
            }
        }
        return true
    }

    companion object {
        /**
         * Chooses the test or production base URL in getUrl.
         */
        @JvmField
        var useTestServer = false
    }
}
