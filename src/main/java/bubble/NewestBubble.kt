/*
 * Announces a new release for two days after the bubble is first created, and only on edition
 * version 9. The first construction stores a creation time in default shared preferences.
 * isCompleted compares that time with now, and also checks a seen flag that onAction sets.
 */
package bubble

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import java.util.concurrent.TimeUnit
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.systemwrapper.EditionUtility
import app.deck.CompletionListener

class NewestBubble(private val mContext: Context) :
    Bubble(mContext, mContext.getString(R.string.newestBubbleMsg, "13.2.13"), 4) {
    private val SEEN_KEY = "IS_NEWEST_V10_1_5_READ"
    private val PREF_KEY_CREATED_TIME = "PREF_KEY_NEWESTBUBBLE_10_1_5_CREATED_TIME"

    /**
     * A stored value of -1, the default, means no time has been saved yet, so only the first
     * construction writes and later ones keep the original start.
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
            // Any version other than 9 completes the bubble at once.
            if (EditionUtility.getVersion() != 9) {
                return true
            }

            val currentTime = PreferenceManager.getDefaultSharedPreferences(mContext).getLong(
                PREF_KEY_CREATED_TIME, -1L)
            var expired = false
            if (currentTime > 0) {
                val diff = System.currentTimeMillis() - currentTime
                // The comparison is strict: a bubble created 48 hours ago is still shown, and one
                // created 49 hours ago is expired.
                if (TimeUnit.DAYS.toMillis(2L) < diff) {
                    expired = true
                }
            }
            return expired or
                PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(SEEN_KEY, false)
        }

    /**
     * Setting the seen flag makes isCompleted true from then on, and an activity that implements
     * CompletionListener is notified right away.
     */
    override fun onAction(activity: AppCompatActivity) {
        val editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit()
        editor.putBoolean(SEEN_KEY, true)
        editor.apply()
        if (activity is CompletionListener) {
            (activity as CompletionListener).onComplete()
        }
    }
}
