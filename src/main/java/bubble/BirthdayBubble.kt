/*
 * A style-1 bubble asking for a birthday; it counts as completed once UserProfile has one, and its
 * intent opens the profile settings with "request" set to "birthday".
 */
package bubble

import android.content.Context
import android.content.Intent
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.preference.SettingProfileActivity
import app.model.UserProfile

class BirthdayBubble(private val context: Context) : Bubble(context, context.getString(R.string.bubble_birthday_msg), 1) {

    override val isCompleted: Boolean get() {
        return UserProfile.hasBirthday(context)
    }

    override fun getIntent(): Intent {
        val intent = Intent(context, SettingProfileActivity::class.java)
        intent.putExtra("request", "birthday")
        return intent
    }
}
