/*
 * Offers a bubble that opens KikipaMigrationActivity, completed once that activity reports that no
 * description is pending.
 */
package bubble

import android.content.Context
import android.content.Intent
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.preference.update.KikipaMigrationActivity

class MigrationSettingBubble(private val context: Context) :
    Bubble(context, context.getString(R.string.migrationBubbleMsg), 4) {
    override fun getIntent(): Intent? {
        return Intent(context, KikipaMigrationActivity::class.java)
    }

    override val isCompleted: Boolean
        get() {
            return !KikipaMigrationActivity.isDescriptionPending(context)
        }
}
