/*
 * Shows an update notice while UpdateDescriptionActivity still wants its description shown, for at
 * most two days from first construction. It uses the same stored-time scheme as NewestBubble under
 * its own key, so the two timers run separately.
 */
package bubble

import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import java.util.concurrent.TimeUnit
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.preference.update.UpdateDescriptionActivity

class UpdateBubble(private val mContext: Context) :
    Bubble(mContext, mContext.getString(R.string.updateBubbleMsg), 4) {

    private val PREF_KEY_CREATED_TIME = "PREF_KEY_UPDATEBUBBLE_10_1_5_CREATED_TIME"

    /**
     * Writes the creation time only when none is stored, that is, when the read returns the
     * default of -1.
     */
    init {
        if (PreferenceManager.getDefaultSharedPreferences(mContext).getLong(
                PREF_KEY_CREATED_TIME, -1L) < 0L) {
            val editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit()
            editor.putLong(PREF_KEY_CREATED_TIME, System.currentTimeMillis())
            editor.apply()
        }
    }

    override val isCompleted: Boolean
        get() {
            val create_time = PreferenceManager.getDefaultSharedPreferences(mContext).getLong(
                PREF_KEY_CREATED_TIME, -1L)
            var expired = false
            if (create_time > 0) {
                val diff = System.currentTimeMillis() - create_time
                if (TimeUnit.DAYS.toMillis(2L) < diff) {
                    expired = true
                }
            }
            // Example: with the description still pending and a creation time one day ago, this
            // returns false and the bubble shows. At three days ago it returns true either way.
            return !UpdateDescriptionActivity.shouldShowUpdateDescription(mContext) || expired
        }

    override fun getIntent(): Intent? {
        return Intent(mContext, UpdateDescriptionActivity::class.java)
    }

}
