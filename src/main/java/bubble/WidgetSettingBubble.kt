/*
 * Offers a bubble that opens WidgetSettingActivity, completed once onAction has stored true under
 * TAG in default shared preferences.
 */
package bubble

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.preference.widget.WidgetSettingActivity

class WidgetSettingBubble(private val mContext: Context) : Bubble(mContext, mContext.getString(R.string.WidgetSettingBubbleMsg), 4) {

    private val TAG = "WidgetSettingBubbleData"

    override val isCompleted: Boolean
        get() {
            return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(TAG, false)
        }


    override fun getIntent(): Intent? {
        return Intent(mContext, WidgetSettingActivity::class.java)
    }

    /**
     * apply writes to disk asynchronously but updates the in-memory preferences at once, so the
     * next isCompleted read already sees true.
     */
    override fun onAction(activity: AppCompatActivity) {
        val editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit()
        editor.putBoolean(TAG, true)
        editor.apply()
    }
}
