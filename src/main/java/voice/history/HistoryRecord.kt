/*
 * Plain row holder; result and volume are public, while id and timestamp stay private.
 */
package voice.history

// 语音识别历史记录
class HistoryRecord(private val id: Int, private val timestamp: Long, val result: Int, val volume: Int) {
    companion object
}
