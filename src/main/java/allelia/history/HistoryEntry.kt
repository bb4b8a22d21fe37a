/*
 * Holds one history row: id, time, action and name; the id stays private.
 */
package allelia.history

class HistoryEntry(
    private val _id: Int,
    val time: Long,
    val action: String,
    val name: String
) {

    companion object
}
