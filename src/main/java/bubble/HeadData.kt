/*
 * Carries the header's data: today's progress from EmoPercentCalculator as a fraction, the
 * selected location bubble settings and the bubble list requested with a count of 3. refresh
 * re-reads progress and settings, while items keeps the list built at construction.
 */
package bubble

import android.content.Context
import app.list.ListItem
import app.collector.CollectorException
import app.collector.DataProviderException
import emo.percent.EmoPercentCalculator

/**
 * デッキ上端に表示するホームボタンに渡すデータ
 **/
internal class HeadData @Throws(DataProviderException::class, CollectorException::class) constructor(
    context: Context
) : ListItem(context) {
    /**
     * 現在の進捗率を計算する
     */
    private val percentCalculator: EmoPercentCalculator = EmoPercentCalculator(context)

    var settings: LocationBubbleData = BubbleSelector.selectLocationBubble(context)
        private set
    /**
     * Properties initialize in declaration order, so percentCalculator must be declared above this
     * line. A percent of 45 gives 0.45.
     */
    var progress: Float =
        percentCalculator.getPercent(System.currentTimeMillis()) / 100f
        private set

    val items: MutableList<Bubble> = BubbleRegistry.getBubbles(context, 3).toMutableList()

    override fun isClickable(): Boolean {
        return false
    }

    override fun isFixed(): Boolean {
        return true
    }

    override fun refresh() {
        progress = percentCalculator.getPercent(System.currentTimeMillis()) / 100f
        reloadSettings(context)
    }

    fun reloadSettings(context: Context) {
        settings = BubbleSelector.selectLocationBubble(context)
    }

}
