/*
 * Lists cinema ranking rows from a content provider for a debug screen, one multi-line text block
 * per row. queryCinemas reads every cursor row into CinemaData and skips rows whose read count in
 * CinemaDao equals 2; readItems then formats the remaining entries. openItem does nothing.
 */
package jp.co.welrirel.android.emopar.debug.dbreader

import android.content.Context
import app.db.CinemaDao
import java.text.SimpleDateFormat
import jp.co.welrirel.android.environment.db.contact.Cinema
import jp.co.welrirel.android.environment.db.data.CinemaData

/**
 * 映画情報
 */
class CinemaRankingDbReader : DbReader {
    override fun getTitle(): String {
        return "映画情報"
    }

    override fun readItems(context: Context): List<String> {
        val items = queryCinemas(context)
        // The pattern has no explicit locale, so formatting follows the device default.
        val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")

        // Each block has one "name = value" line per field, and every line ends with a newline.
        return items.map {
            buildString {
                append("id = ").append(it.id).append("\n")
                append("rank = ").append(it.rank).append("\n")
                append("title = ").append(it.title).append("\n")
                append("start time = ").append(sdf.format(it.starttime)).append("\n")
                append("yomi = ").append(it.yomi).append("\n")
                append("screen time = ").append(it.screenTime).append("\n")
                append("url = ").append(it.url).append("\n")
                append("gerne = ").append(it.gerne).append("\n")
                append("scheduleflg = ").append(it.scheduleFlg).append("\n")
            }
        }.toMutableList()
    }

    override fun openItem(context: Context?, index: Int) {
    }

    /**
     * 映画一覧取得
     */
    fun queryCinemas(context: Context): List<CinemaData> {
        val list = ArrayList<CinemaData>()
        // A null cursor yields an empty list.
        val cursor = context.contentResolver.query(Cinema.URI_CINEMA, null, null, null, null)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Columns are looked up by name on every row, once per field.
                    val cinemaId = cursor.getInt(cursor.getColumnIndex("CINEMAID"))
                    val ranking = cursor.getInt(cursor.getColumnIndex("RANKING"))
                    val title = cursor.getString(cursor.getColumnIndex("TITLE"))
                    val start = cursor.getLong(cursor.getColumnIndex("START"))
                    val titleRead = cursor.getString(cursor.getColumnIndex("TITLE_READ"))
                    val link = cursor.getString(cursor.getColumnIndex("LINK"))
                    val screenTime = cursor.getInt(cursor.getColumnIndex("SCREEN_TIME"))
                    val mnCastName = cursor.getString(cursor.getColumnIndex("MAINCAST_NAME"))
                    val directorName = cursor.getString(cursor.getColumnIndex("DIRECTOR_NAME"))
                    val scheduleFlg = cursor.count > 0
                    val gerneName = cursor.getString(cursor.getColumnIndex("GENRE"))

                    val data = CinemaData(
                        cinemaId,
                        ranking,
                        title,
                        start,
                        titleRead,
                        link,
                        screenTime,
                        mnCastName,
                        directorName,
                        scheduleFlg,
                        gerneName
                    )
                    // Each row triggers a separate read-count lookup, and only rows whose count
                    // differs from 2 are returned.
                    if (CinemaDao.getReadCount(context, cinemaId) != 2) {
                        list.add(data)
                    }
                } while (cursor.moveToNext())
            }
            // The cursor is closed only after the loop has finished normally.
            cursor.close()
        }
        return list
    }
}
