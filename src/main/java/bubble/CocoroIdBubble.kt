/*
 * A style-4 bubble that asks for login while backup has been missing long enough; it reappears as
 * the missing days cross 30, 90, 180 and 365. isCompleted compares the count stored by the last
 * onAction with the highest threshold reached. onAction stores the current count, which hides the
 * bubble until the next threshold.
 */
package bubble

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroIDLoginActivity
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroPrefs
import settings.AppPreferences

class CocoroIdBubble(private val context: Context) : Bubble(context, context.getString(R.string.bubble_cocoro_id_msg), 4) {

    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    // 未バックアップ日数のしきい値
    private val thresholds = intArrayOf(30, 90, 180, 365)

    private val prefBackupDays: Int
        get() = AppPreferences.getInstance().getInt("NoBackupDays", 0)

    override val isCompleted: Boolean get() {
        if (CocoroPrefs.hasLinkToken(context)) return true

        // Below 30 days the stored count is removed so the cycle restarts; reading isCompleted
        // therefore performs this write.
        if (prefBackupDays < thresholds[0]) {
            val sp = preferences.edit()
            sp.remove("COCOROIDSettingBubbleData")
            sp.apply()
            return true
        }

        val lastBubbleDate = preferences.getInt("COCOROIDSettingBubbleData", -1)
        if (lastBubbleDate >= thresholds[thresholds.size - 1]) return true

        // For example, 100 missing days with 40 stored gives threshold 90, and 40 < 90, so the
        // bubble shows. After onAction stores 100, it stays hidden until 180.
        val threshold = thresholds.filter { days -> prefBackupDays >= days }.lastOrNull() as Int?
        return if (lastBubbleDate < threshold ?: 0) {
            false
        } else {
            true
        }
    }

    override fun getIntent(): Intent {
        return Intent(context, CocoroIDLoginActivity::class.java)
    }

    override fun onAction(activity: AppCompatActivity) {
        val sp = preferences.edit()
        sp.putInt("COCOROIDSettingBubbleData", prefBackupDays)
        sp.apply()
    }

    companion object
}
