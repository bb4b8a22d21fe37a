/*
 * Extension helpers read Cursor values by column name and turn doubles into eight-decimal strings
 * with a US-locale point for SQL arguments.
 */
package app.db

import android.database.Cursor
import java.util.Locale

fun Cursor.getIntColumn(columnId: String): Int = getInt(getColumnIndex(columnId))
fun Cursor.getDoubleColumn(columnId: String): Double = getDouble(getColumnIndex(columnId))
fun Cursor.getLongColumn(columnId: String): Long = getLong(getColumnIndex(columnId))
fun Cursor.getStringColumn(columnId: String): String = getString(getColumnIndex(columnId))

// SQL の引数に使うため、端末のロケールによらず小数点は "." にする
fun Double.formatedStr() = "%.8f".format(Locale.US, this)
