/*
 * Renders every stored news hot vector as a three-line debug entry: ID and modify time, joined
 * news IDs and count, and a vector preview.
 */
package jp.co.welrirel.android.emopar.debug.dbreader

import android.content.Context
import app.db.HotVectorDao
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * ニュースホットベクトル
 */
class NewsHotVectorDbReader : DbReader {
    override fun getTitle(): String {
        return "ニュースホットベクトル"
    }

    override fun readItems(context: Context): List<String> {
        val items = arrayListOf<String>()
        val vectors = HotVectorDao.getHotVectors(context)

        val sdf = SimpleDateFormat("yyyy/M/d HH:mm", Locale.getDefault())

        vectors.forEach {
            val date = sdf.format(it.modifyDate)
            val item =
                "[ID] ${it.id}  [更新日時] $date\n" +
                    "[NewsIDs] ${it.guidList.joinToString(", ")}  [カウント] ${it.count}\n" +
                    "[${it.vector.joinToString(",").take(30)}...]"

            items.add(item)
        }

        return items
    }

    override fun openItem(context: Context?, index: Int) {
    }
}
