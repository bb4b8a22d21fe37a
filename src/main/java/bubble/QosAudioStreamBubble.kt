/*
 * A style-4 bubble pointing to the basic settings screen; it counts as completed once onAction has
 * set its flag in the default shared preferences.
 */
package bubble

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.preference.SettingBasicActivity

class QosAudioStreamBubble(private val context: Context) : Bubble(context, context.getString(R.string.bubble_qos_audio_stream_msg), 4) {

    private val prefKey = "ChangeQOSAudioStreamBubbleData"

    /**
     * The flag defaults to false, so the bubble stays pending until onAction runs, and nothing
     * here clears it again.
     */
    override val isCompleted: Boolean get() {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        return sp.getBoolean(prefKey, false)
    }

    override fun getIntent(): Intent {
        return Intent(context, SettingBasicActivity::class.java)
    }

    override fun onAction(activity: AppCompatActivity) {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val edit = sp.edit()
        edit.putBoolean(prefKey, true)
        edit.apply()
    }
}
