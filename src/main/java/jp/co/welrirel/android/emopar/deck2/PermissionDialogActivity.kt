/*
 * Runs the runtime-permission and notification-access dialogs from the resume and
 * permission-result callbacks, then finishes. The first onResume shows the rationale dialog if any
 * required permission is missing. The permission-result handler reports to LorroDorManager and,
 * once only, either broadcasts notify_permission_update when everything is granted or shows the
 * app-settings dialog when no rationale should be shown. Later resumes, while the denied dialog is
 * absent, check notification access once, broadcast the update when permissions are complete and
 * the access dialog is not shown, and finish. Each show method looks up its fragment tag first, so
 * a dialog is not added twice.
 */
package jp.co.welrirel.android.emopar.deck2

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.device.PermissionUtils
import app.device.RuntimePermissions
import app.device2.LorroDorManager
import app.permission.dialog.AppSettingsFragment
import app.permission.dialog.NotificationAccessFragment
import app.permission.dialog.PermissionRationaleFragment
import app.util.DebugLog
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * runtimePermissionの未許可ダイアログを表示するためのアクティビティ。
 */
class PermissionDialogActivity : FragmentActivity(), NotificationAccessFragment.NotificationAccessListener {

    /**
     * Each of these three flags starts true and is cleared the first time its step runs, so that
     * step happens only once per instance.
     */
    private var firstResume: Boolean = true
    private var awaitingPermissionResult: Boolean = true
    private var notificationAccessPending: Boolean = true
    /**
     * Filled in onCreate; inside onRequestPermissionsResult the parameter of the same name shadows
     * it, so the checks there use the result's array.
     */
    private lateinit var permissions: Array<String>

    protected fun showPermissionRequestDialog() {
        val fm = supportFragmentManager
        if (fm.findFragmentByTag("permission_request_dialog_tag") != null) {
            return
        }

        // Only the missing permissions are passed to the rationale fragment, together with request
        // code 100.
        val denied = PermissionUtils.getMissingPermissions(
            applicationContext,
            RuntimePermissions.getRequiredPermissions(applicationContext)
        )
        val message = PermissionRationaleFragment.buildPermissionMessage(this, denied)

        PermissionRationaleFragment.newInstance(
            message,
            denied,
            100
        ).apply {
            // Not cancelable, so the dialog can only close through its own buttons.
            isCancelable = false
        }.show(fm, "permission_request_dialog_tag")
    }

    private fun showPermissionDeniedDialog() {
        val fm = supportFragmentManager
        if (fm.findFragmentByTag("permission_not_granted_dialog_tag") != null) {
            return
        }

        val message = AppSettingsFragment.getPermissionMessage(applicationContext)

        AppSettingsFragment.newInstance(
            message,
            101
        ).apply {
            isCancelable = false
        }.show(fm, "permission_not_granted_dialog_tag")
    }

    private fun showNotificationAccessDialog() {
        val fm = supportFragmentManager
        if (fm.findFragmentByTag("notification_access_request_dialog_tag") != null) {
            return
        }

        NotificationAccessFragment.newInstance().apply {
            isCancelable = false
        }.show(fm, "notification_access_request_dialog_tag")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        permissions = RuntimePermissions.getRequiredPermissions(applicationContext)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Every result, including repeated ones, is reported with paramRequest 1 before the
        // one-time check below.
        Bundle().apply {
            putInt("paramRequest", 1)
        }.let {
            LorroDorManager.getInstance(applicationContext).sendEvent(
                "CallTrigger",
                "PermissionDialogActivity",
                it
            )
        }

        if (awaitingPermissionResult) {
            awaitingPermissionResult = false
            if (PermissionUtils.hasAllPermissions(applicationContext, permissions)) {
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(
                    Intent("jp.co.welrirel.android.emopar.action.notify_permission_update")
                )
            } else if (!PermissionUtils.shouldShowRationale(this, permissions)) {
                showPermissionDeniedDialog()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val context = applicationContext
        val hasAllPermissions = PermissionUtils.hasAllPermissions(context, permissions)

        if (firstResume) {
            firstResume = false
            // On the first resume with any permission missing, only the rationale dialog is shown
            // and the rest of this method is skipped.
            if (!hasAllPermissions) {
                showPermissionRequestDialog()
                return
            }
        }

        // パーミション不許可のダイアログが表示されている場合は無視する。
        if (supportFragmentManager.findFragmentByTag("permission_not_granted_dialog_tag") != null) {
            return
        }

        // Ends up true on every path except the first check that finds access not needed. For
        // example, all granted with the check still pending and access not needed gives false, so
        // the update is broadcast; a later resume gives true and finishes without a broadcast.
        val needNotificationAccess = if (hasAllPermissions && notificationAccessPending) {
            notificationAccessPending = false
            // パーミションが揃ったら通知へのアクセス権の要求を確認する。
            NotificationAccessFragment.isAccessRequestNeeded(context)
                .also {
                    if (it) {
                        showNotificationAccessDialog()
                        // This return leaves onResume, so the activity stays open behind the
                        // access dialog instead of finishing.
                        return
                    }
                }
        } else {
            true
        }

        DebugLog.debugLog(
            "PermissionDialogActivity",
            "allPermissionGranted:$hasAllPermissions needNotificationAccess:$needNotificationAccess"
        )

        // パミッションが揃ったにもかかわらず通知へのアクセス権を要求されない場合は
        // パーミション更新のブロードキャストを発行する。
        if (hasAllPermissions && !needNotificationAccess) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                Intent("jp.co.welrirel.android.emopar.action.notify_permission_update")
            )
        }

        // 他の状態では無言で終了する。
        finish()
    }

    override fun onNotificationAccessCancel(dialog: DialogInterface) {
        // Cancelling the access dialog still broadcasts the permission update before finishing.
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(
            Intent("jp.co.welrirel.android.emopar.action.notify_permission_update")
        )
        finish()
    }
}
