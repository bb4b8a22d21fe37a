/*
 * Reads, adds and clears type/value pairs in the scraping blacklist table through the content
 * provider. Values are grouped by a type string: one method returns all values under a type, one
 * inserts a single pair, and one removes every row of every type.
 */
package app.db

import android.content.ContentValues
import android.content.Context
import jp.co.welrirel.android.environment.db.contact.ScrapingContentsBlacklist

abstract class ScrapingBlacklistDao {

    companion object {

        fun getBlacklistValues(context: Context, type: String): List<String> {
            val list = mutableListOf<String>()
            // use closes the cursor even if reading throws, and a null cursor yields an empty
            // list.
            context.contentResolver.query(
                ScrapingContentsBlacklist.URI_BLACKLIST, null,
                "type=?", arrayOf(type), null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val value = cursor.getString(
                        cursor.getColumnIndex("value")
                    )
                    list.add(value)
                }
            }
            // Returns a read-only copy rather than the mutable list.
            return list.toList()
        }

        fun addBlacklistValue(context: Context, type: String, value: String) {
            val url = ScrapingContentsBlacklist.URI_BLACKLIST
            val values = ContentValues().apply {
                put("type", type)
                put("value", value)
            }
            // The insert result is ignored, so the caller does not get the new row's URI.
            context.contentResolver.insert(url, values)
        }

        fun deleteAllBlacklist(context: Context) {
            // A null selection deletes every row across all types.
            context.contentResolver.delete(ScrapingContentsBlacklist.URI_BLACKLIST, null, null)
        }
    }

}
