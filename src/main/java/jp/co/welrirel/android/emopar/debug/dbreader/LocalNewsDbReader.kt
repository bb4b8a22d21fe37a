package jp.co.welrirel.android.emopar.debug.dbreader

import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.text.TextUtils
import android.widget.Toast
import app.citycode.CityCodeExplorer
import app.db.LocalNewsDao
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import jp.co.welrirel.android.environment.db.contact.LocalNews
import jp.co.welrirel.android.environment.db.data.LocalNewsData
import settings.AppPreferences

/**
 * ローカルニュース
 */
class LocalNewsDbReader : DbReader {
    /**
     * Filled in the same order as the returned list so openItem can look up a tapped index.
     */
    private val urls = ArrayList<String>()

    override fun getTitle(): String {
        return "ローカルニュース"
    }

    override fun readItems(context: Context): List<String> {
        val dbList = ArrayList<String>()
        //全てのDBからNewsを取ってくる
        val dbDataList =
            LocalNewsDao.getNewsByPrefCodes(
                context,
                LocalNewsDao.getPrefCodeTypeMap(context).keys.toList()
            )

        //変数から現在決定している順番に並び替えたものを取得
        val variableDataList = arrayOfNulls<Array<LocalNewsData>>(8)
        AppPreferences.getInstance().also {
            variableDataList[0] =
                it.get("LocalNewsList1") as Array<LocalNewsData>?
            variableDataList[1] =
                it.get("LocalNewsList2") as Array<LocalNewsData>?
            variableDataList[2] =
                it.get("LocalNewsList3") as Array<LocalNewsData>?
            variableDataList[3] =
                it.get("LocalNewsList4") as Array<LocalNewsData>?
            variableDataList[4] =
                it.get("LocalNewsList5") as Array<LocalNewsData>?
            variableDataList[5] =
                it.get("LocalNewsList6") as Array<LocalNewsData>?
            variableDataList[6] =
                it.get("LocalNewsList7") as Array<LocalNewsData>?
            variableDataList[7] =
                it.get("LocalNewsList8") as Array<LocalNewsData>?
        }

        var cntPri = 0
        // cntPri is increased even for a null list, so each list keeps its slot number.
        variableDataList.forEach { smallDataList ->
            cntPri++
            smallDataList?.forEach {
                // A null URL is recorded as an empty string to keep urls aligned with dbList.
                urls.add(it.url ?: "")
                dbList.add(buildDescription(context, it, cntPri))
            }
        }

        // Database news already shown from a priority list are skipped by URL; the rest get
        // priority 0.
        dbDataList.forEach {
            if (!urls.contains(it.url)) {
                urls.add(it.url ?: "")
                dbList.add(buildDescription(context, it))
            }
        }

        return dbList
    }

    override fun openItem(context: Context?, index: Int) {
        val url = urls[index]
        // Empty URLs, including those recorded for null, open no dialog.
        if (!TextUtils.isEmpty(url)) {
            val dialog = AlertDialog.Builder(context)
                .setPositiveButton("表示") { _, _ ->
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context!!.startActivity(intent)
                }
                .setNegativeButton("未読にする") { _, _ ->
                    markUnreadByUrl(context!!, url)
                    // Only the database flag changes; the preference lists pick it up after emopar
                    // is switched off and on.
                    Toast.makeText(context, "変数に反映させる場合、エモパーをOFF→ONしてください", Toast.LENGTH_SHORT).show()
                }
                .create()
            dialog.show()
        }
    }

    /**
     * A null URL does nothing; each matching row triggers an update of all rows with that URL.
     */
    private fun markUnreadByUrl(context: Context, url: String?) {
        if (url == null) return
        val contentResolver = context.contentResolver
        contentResolver.query(
            LocalNews.URI_CONTENT,
            null,
            "url=?",
            arrayOf(url),
            null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val values = ContentValues().apply {
                    put("read_flg", 0)
                }
                contentResolver.update(LocalNews.URI_CONTENT, values, "url=?", arrayOf(url))
            }
        }
    }

    private fun buildDescription(context: Context, data: LocalNewsData, priority: Int = 0): String {
        val builder = StringBuilder()

        builder.append("${data.title}\n")
        builder.append("${data.pref} ${SimpleDateFormat("MM/dd HH:mm", Locale.getDefault()).format(Date(data.date))}\n")
        builder.append("プレワード1:${data.preword1}\n")
        builder.append("プレワード2:${data.preword2}\n")
        builder.append("カテゴリ:${data.class_type}\n")
        // Location lines appear only when a level is present; the city name prints as null when
        // the lookup finds nothing.
        if (!TextUtils.isEmpty(data.level)) {
            builder.append("レベル:${data.level}\n")
            val location = Location("")
            location.latitude = data.latitude
            location.longitude = data.longitude
            val cityData = CityCodeExplorer.getInstance(context).lookupCity(location)
            builder.append(cityData?.fullName).append('\n')
            builder.append("(${data.latitude}, ${data.longitude})\n")
        }
        if (!TextUtils.isEmpty(data.category_tag)) {
            builder.append("カテゴリタグ:")
            builder.append(data.category_tag)
            builder.append('\n')
        }
        builder.append(if (data.read_flg == 0) "未読\n" else "既読\n")
        // Priority 0, the default, marks news that came only from the database.
        if (priority > 0) {
            builder.append("優先度$priority")
        } else {
            builder.append("優先ニュースではない")
        }

        return builder.toString()
    }
}
