/*
 * Offers a pin-widget dialog on editions below version 9. The preference key and the fragment tag
 * both use TAG, so one value records that the action ran and also identifies the dialog.
 */
package bubble

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import app.permission.dialog.PinWidgetDialog as WidgetDialogFragment
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.systemwrapper.EditionUtility

class WidgetBubble(private val mContext: Context) :
    Bubble(mContext, mContext.getString(R.string.WidgetBubbleMsg), 4) {

    private val TAG = "WidgetBubbleData"

    override val isCompleted: Boolean
        get() {
            if (EditionUtility.getVersion() >= 9) {
                return true
            }
            return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(TAG, false)
        }

    /**
     * The flag is stored before the dialog check, so even a repeat tap that is blocked still
     * completes the bubble. The tag lookup stops a second dialog from opening while one is already
     * shown.
     */
    override fun onAction(activity: AppCompatActivity) {
        val editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit()
        editor.putBoolean(TAG, true)
        editor.apply()
        if (activity.getSupportFragmentManager().findFragmentByTag(TAG) != null) {
            return
        }
        WidgetDialogFragment.newInstance(true)
            .show(activity.getSupportFragmentManager(), TAG)
    }
}
