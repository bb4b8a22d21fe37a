/*
 * Offers a bubble that opens EventInfoTopicRecommendOnActivity, completed as soon as
 * shouldShowRecommendOn returns false for this context.
 */
package bubble

import android.content.Context
import android.content.Intent
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.preference.update.EventInfoTopicRecommendOnActivity

class EventInfoTopicBubble(private val context: Context) : Bubble(
    context,
    context.getString(R.string.eventInfoTopicBubbleMsg),
    4
) {
    override fun getIntent(): Intent? {
        return Intent(context, EventInfoTopicRecommendOnActivity::class.java)
    }

    override val isCompleted: Boolean
        get() {
            return !EventInfoTopicRecommendOnActivity.shouldShowRecommendOn(context)
        }
}
