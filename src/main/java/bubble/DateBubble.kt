/*
 * Shows a day-count message on selected days, using the count from
 * OperationPlanner.daysBetweenStoredDate. The message is fixed at construction, and a null or
 * empty message marks the bubble completed.
 */
package bubble

import android.content.Context
import android.text.TextUtils
import jp.co.welrirel.android.emopar.R
import planner.OperationPlanner

class DateBubble(private val mContext: Context) :
    Bubble(mContext, getMessage(mContext), 1) {
    override val isCompleted: Boolean
        get() {
            return TextUtils.isEmpty(message)
        }

    companion object {
        private fun getMessage(context: Context): String? {
            val passedDate: Int = OperationPlanner.daysBetweenStoredDate(context, System.currentTimeMillis())
            // Example: 1 gives the singular text and 5 gives the plural text with 5. 8 or 49 give
            // null, while 50 and 100 give the plural text again.
            return if (passedDate == 1) {
                context.getString(R.string.dateBubbleMsgSingular)
            } else if (2 <= passedDate && passedDate < 8 || passedDate == 50 || passedDate == 100) {
                String.format(context.getString(R.string.dateBubbleMsgPlural), passedDate)
            } else {
                null
            }
        }
    }
}
