/*
 * Keeps a local SQLite copy of searchable financial symbols, plus the time each symbol type was
 * last refreshed. onCreate builds the stocklist and lastupdate tables and seeds two default rows.
 * A schema version change in either direction drops and rebuilds them. replaceStocks swaps in a
 * downloaded set for one type in a single transaction and records its timestamp, which
 * getLastUpdate reads back. searchStocks does substring matching on searchstring. The three public
 * methods are synchronized on this helper, so on one instance a replace and a search never
 * overlap.
 */
package app.finance2

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.download3.FinanceSearchTableLoader
import jp.co.welrirel.android.environment.db.data.FinanceData

internal class FinanceDatabase(context: Context) :
    SQLiteOpenHelper(context, "financetable.db", null, 1) {
    /**
     * Runs when the database file has no tables yet, and again from onUpgrade after the drops.
     */
    override fun onCreate(database: SQLiteDatabase?) {
        database?.execSQL("CREATE TABLE stocklist (symbol TEXT PRIMARY KEY,stockcode TEXT,displayname TEXT,shortname TEXT,hiragananame TEXT,searchstring TEXT,type TEXT)")
        database?.execSQL("CREATE TABLE lastupdate (type TEXT PRIMARY KEY,timestamp INTEGER)")
        defaultStocks.forEach {
            database?.insert("stocklist", null, it)
        }
    }

    /**
     * Any version change discards all downloaded rows and timestamps. Only the seed rows come
     * back, so getLastUpdate returns -1 for every type until the next replaceStocks.
     */
    override fun onUpgrade(database: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (database != null) {
            database.execSQL("DROP TABLE IF EXISTS stocklist")
            database.execSQL("DROP TABLE IF EXISTS lastupdate")
            onCreate(database)
        }
    }

    override fun onDowngrade(database: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        onUpgrade(database, oldVersion, newVersion)
    }

    @Synchronized
    fun getLastUpdate(type: String): Long {
        // type is the primary key of lastupdate, so at most one row matches. A type that has never
        // been stored gives -1.
        readableDatabase.query(
            "lastupdate",
            arrayOf("timestamp"),
            "type=?",
            arrayOf(type),
            null,
            null,
            null
        ).use {
            if (it.moveToNext()) {
                return it.getLong(it.getColumnIndexOrThrow("timestamp"))
            } else {
                return -1L
            }
        }
    }

    @Synchronized
    fun searchStocks(word: String): List<FinanceData> {
        // The bound word is wrapped in % on both sides, so "98" matches "998407.O". % and _ inside
        // word still act as wildcards unless the caller prefixes them with $, the declared escape
        // character.
        readableDatabase.query(
            "stocklist",
            null,
            "searchstring like '%' || ? || '%' ESCAPE '\$'",
            arrayOf(word),
            null,
            null,
            null
        ).use { cursor ->
            val sequence: Sequence<Cursor> = generateSequence {
                // Each step yields the same cursor object, moved one row on. Each row must
                // therefore be read inside mapNotNull before the next step, and toList forces all
                // reads while use keeps the cursor open.
                if (cursor.moveToNext()) {
                    cursor
                } else {
                    null
                }
            }
            val financeDataList: List<FinanceData> = sequence.mapNotNull {
                val symbol = it.getString(it.getColumnIndexOrThrow("symbol"))
                FinanceData(
                    it.getString(it.getColumnIndexOrThrow("stockcode")),
                    symbol,
                    it.getString(it.getColumnIndexOrThrow("displayname")),
                    it.getString(it.getColumnIndexOrThrow("shortname")),
                    it.getString(it.getColumnIndexOrThrow("hiragananame")),
                    it.getString(it.getColumnIndexOrThrow("type")),
                    "https://finance.yahoo.co.jp/quote/$symbol"
                )
            }.toList()
            return financeDataList
        }
    }

    @Synchronized
    fun replaceStocks(type: String, items: List<FinanceSearchTableLoader.TableItem>, timestamp: Long) {
        val db = this.writableDatabase
        db.beginTransaction()
        // This is a prefix match, unlike the exact match on lastupdate below. For example, passing
        // "STOCK" also removes rows typed "STOCK-IDX", including the seeded default.
        db.delete("stocklist", "type LIKE ? || '%' ESCAPE '\$'", arrayOf(type))
        db.delete("lastupdate", "type=?", arrayOf(type))
        // Each row takes its type from the item, not from the type parameter. symbol is the
        // primary key, so a later item with a repeated symbol is not inserted and the first one
        // stays.
        items.map {
            ContentValues().apply {
                put("symbol", it.symbolCode)
                put("stockcode", it.stockCode)
                put("displayname", it.displayName)
                put("shortname", it.shortName)
                put("hiragananame", it.hiraganaName)
                put("searchstring", it.searchString)
                put("type", it.type)
            }
        }
            .forEach {
                db.insert("stocklist", null, it)
            }
        // Stored under the exact type passed in, which is the key getLastUpdate looks up.
        db.insert("lastupdate", null, ContentValues().apply {
            put("type", type)
            put("timestamp", timestamp)
        })
        // endTransaction commits only because the transaction was marked successful first, so the
        // deletes and inserts land together.
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    companion object {
        /**
         * Inserted only by onCreate. A later replaceStocks whose type is a prefix of a seed row's
         * type removes that row.
         */
        private val defaultStocks: ArrayList<ContentValues> = arrayListOf(
            ContentValues().apply {
                put("symbol", "998407.O")
                put("stockcode", "998407")
                put("displayname", "日経平均株価")
                put("shortname", "日経平均")
                put("hiragananame", "にっけいへいきんかぶか")
                put("searchstring", "998407.O")
                put("type", "STOCK-IDX")
            },
            ContentValues().apply {
                put("symbol", "USDJPY=X")
                put("stockcode", "USDJPY=X")
                put("displayname", "アメリカ　ドル / 日本　円")
                put("shortname", "米国ドル")
                put("hiragananame", "あめりか　どる / にほん　えん")
                put("searchstring", "USDJPY=X")
                put("type", "FX-REU")
            }
        )
    }
}
