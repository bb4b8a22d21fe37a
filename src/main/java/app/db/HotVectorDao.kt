/*
 * Stores and reads hot vector rows through the content resolver at News.URI_HOT_VECTOR, where each
 * row holds an id, a float vector joined with commas, a count, an update time in epoch millis and
 * a comma-joined list of news ids. Insert and update both build their values with toContentValues,
 * and getHotVectors reverses that mapping by splitting the same comma format, so the two sides
 * must change together. Delete and update match a single row by hot_vector_id, while
 * deleteHotVectorsBefore prunes rows by UPDATEMILLIS.
 */
package app.db

import android.content.ContentValues
import android.content.Context
import java.util.Arrays
import java.util.Date
import java.util.concurrent.TimeUnit
import jp.co.welrirel.android.environment.db.contact.News
import jp.co.welrirel.android.environment.db.data.HotVectorData

object HotVectorDao {

    @JvmStatic
    fun deleteHotVector(context: Context, data: HotVectorData) {
        val where = "hot_vector_id =?"
        val selectionArgs = arrayOf(data.id.toString())
        context.contentResolver.delete(News.URI_HOT_VECTOR, where, selectionArgs)
    }

    @JvmStatic
    fun deleteHotVectorsBefore(context: Context, millis: Long) {
        // The comparison is strict, so a row whose UPDATEMILLIS equals millis is kept.
        val where = "UPDATEMILLIS <?"
        val selectionArgs = arrayOf(millis.toString())
        context.contentResolver.delete(News.URI_HOT_VECTOR, where, selectionArgs)
    }

    @JvmStatic
    fun updateHotVector(context: Context, hotVector: HotVectorData) {
        val where = "hot_vector_id =?"
        val selectionArgs = arrayOf(hotVector.id.toString())
        val values = toContentValues(hotVector)
        context.contentResolver.update(News.URI_HOT_VECTOR, values, where, selectionArgs)
    }

    @JvmStatic
    fun getHotVectors(context: Context): List<HotVectorData> {
        val dataList = mutableListOf<HotVectorData>()
        // Rows older than this cutoff are left out of the result but not deleted here; for
        // example, a row updated 31 days ago is skipped.
        val modified =
            System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30) // 30days ago

        val query =
            "UPDATEMILLIS >= ${(modified)}"
        // Results come newest first, with ties on UPDATEMILLIS broken by the higher COUNT; a null
        // cursor leaves the list empty.
        context.contentResolver.query(
            News.URI_HOT_VECTOR,
            null,
            query,
            null,
            "UPDATEMILLIS DESC, COUNT DESC"
        )
            ?.use {
                while (it.moveToNext()) {
                    dataList.add(
                        HotVectorData().apply {
                            id = it.getInt(it.getColumnIndex("hot_vector_id"))
                            // The stored text must be comma-separated floats in the format
                            // toContentValues writes, so "0.5,1.25" becomes [0.5, 1.25].
                            vector =
                                it.getString(it.getColumnIndex("embedding"))
                                    .split(",").map { it.toFloat() }
                            count = it.getInt(it.getColumnIndex("COUNT"))
                            modifyDate = Date(
                                it.getLong(
                                    it.getColumnIndex(
                                        "UPDATEMILLIS"
                                    )
                                )
                            )
                            // Kotlin's split returns one element for text with no comma, so an
                            // empty column gives a list holding one empty string.
                            guidList = Arrays.asList(
                                *it.getString(
                                    it.getColumnIndex(
                                        "news_id_list"
                                    )
                                ).split(Regex(",")).toTypedArray()
                            )
                        }
                    )
                }
            }
        return dataList
    }

    @JvmStatic
    fun insertHotVector(context: Context, data: HotVectorData) {
        val cv = toContentValues(data)
        context.contentResolver.insert(News.URI_HOT_VECTOR, cv)
    }

    private fun toContentValues(data: HotVectorData): ContentValues {
        val cv = ContentValues()
        cv.put("hot_vector_id", data.id)
        cv.put("embedding", data.vector.joinToString(","))
        cv.put("COUNT", data.count)
        // The date is stored as epoch millis, which is what the UPDATEMILLIS filters in this
        // object compare against.
        cv.put("UPDATEMILLIS", data.modifyDate.time)
        cv.put("news_id_list", data.guidList.joinToString(","))
        return cv
    }
}
