/*
 * Prompts for missing permissions and completes once notification access and every runtime
 * permission from RuntimePermissions are held. Both are rechecked on each isCompleted read.
 */
package bubble

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import app.device.PermissionUtils
import app.device.RuntimePermissions
import app.permission.dialog.NotificationAccessFragment
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.deck2.PermissionDialogActivity

class PermissionBubble(private val mContext: Context) :
    Bubble(mContext, mContext.getString(R.string.permissionBubbleMsg), 4) {

    /**
     * Equivalent to: notification access granted and all runtime permissions held. Otherwise
     * the bubble stays shown.
     */
    override val isCompleted: Boolean
        get() = !(!NotificationAccessFragment.isAccessGranted(mContext)
                || !PermissionUtils.hasAllPermissions(
                    mContext,
                    RuntimePermissions.getAllPermissionArray(mContext)
                ))

    /**
     * Each call returns a new Intent for PermissionDialogActivity.
     */
    override fun getIntent(): Intent? {
        return Intent(mContext, PermissionDialogActivity::class.java)
    }

    /**
     * Empty override: no flag is stored, so the bubble disappears only when the permissions
     * themselves are granted.
     */
    override fun onAction(activity: AppCompatActivity) {

    }
}
