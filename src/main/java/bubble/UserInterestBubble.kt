/*
 * Asks for interests once a week. Outside the overseas edition it appears only on Sundays, and
 * only when every stored interest is empty. In the overseas edition isCompleted is always false.
 */
package bubble

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import java.util.Calendar
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.preference.UserInterestsSettingActivity
import jp.co.welrirel.android.systemwrapper.EditionUtility
import app.settings.InterestsStore

class UserInterestBubble(private val mContext: Context) :
    Bubble(mContext, mContext.getString(R.string.bubbleInterestLabel), 1) {

    override val isCompleted: Boolean
        get() {
            if (!EditionUtility.isOverseaEdition(mContext)) {
                val interests = InterestsStore(mContext)

                val cal: Calendar = Calendar.getInstance()
                if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                    // Any single non-empty interest completes the bubble. An empty interest list
                    // reaches return false, so the bubble is shown.
                    for (interest in interests.getInterests()) {
                        if (!TextUtils.isEmpty(interest as CharSequence?)) {
                            return true
                        }
                    }
                    return false
                }
                return true
            }
            return false
        }

    override fun getIntent(): Intent? {
        val intent = Intent(mContext, UserInterestsSettingActivity::class.java)
        // setFlags replaces all existing flags with CLEAR_TOP, so if UserInterestsSettingActivity
        // is already in the task, that instance is used and the activities above it are closed.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return intent
    }
}
