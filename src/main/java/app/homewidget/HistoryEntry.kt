/*
 * One row of the home widget history table, as built by queryHistory.
 */
package app.homewidget

class HistoryEntry(
    val rowId: Int,
    val time: Long,
    val action: String,
    val name: String
) {
    companion object
}
