package app.download3

import android.content.Context
import app.device2.Logger2
import app.download2.ConfiguredServerDownloadJob
import app.download2.EpsServer
import app.finance2.FinanceDatabase
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject

/**
 * Downloads the search table of one finance type ("STOCK", "FX") into FinanceDatabase, which
 * FinanceSearch searches; the table is fetched again once it is a day old. No file shows what the
 * EPS server answers: it is read as JSON named by the table's columns: {"items":[{"symbol":..,
 * "stockcode":..,"displayname":..,"shortname":..,"hiragananame":..,"searchstring":..,"type":..}]}.
 */
class FinanceSearchTableLoader(context: Context, private val tableType: String, callback: ContentsCallback?) :
    ConfiguredServerDownloadJob(context, callback) {

    /** One row of the search table. */
    class TableItem(
        val symbolCode: String,
        val stockCode: String,
        val displayName: String,
        val shortName: String,
        val hiraganaName: String,
        val searchString: String,
        val type: String
    )

    /** True when the table of this type was never stored or is older than a day. */
    fun needsRefresh(): Boolean {
        val last = FinanceDatabase(context).getLastUpdate(tableType)
        return last < 0 || System.currentTimeMillis() - last > 24 * 60 * 60 * 1000L
    }

    override fun getName(): String = "FinanceSearchTable"

    override fun getUrl(): String =
        EpsServer.getServerUrl() + "finance_table.php?type=" + URLEncoder.encode(tableType, "UTF-8")

    override fun readStream(input: InputStream): Boolean {
        val items = ArrayList<TableItem>()
        try {
            val rows = JSONObject(InputStreamReader(input, "UTF-8").readText()).getJSONArray("items")
            for (i in 0 until rows.length()) {
                val row = rows.getJSONObject(i)
                items.add(TableItem(row.getString("symbol"), row.getString("stockcode"),
                    row.getString("displayname"), row.getString("shortname"),
                    row.getString("hiragananame"), row.getString("searchstring"),
                    row.optString("type", tableType)))
            }
        } catch (e: JSONException) {
            Logger2.error("FinanceSearchTableLoader", "can not parse $e")
            return false
        }
        FinanceDatabase(context).replaceStocks(tableType, items, System.currentTimeMillis())
        return true
    }
}
