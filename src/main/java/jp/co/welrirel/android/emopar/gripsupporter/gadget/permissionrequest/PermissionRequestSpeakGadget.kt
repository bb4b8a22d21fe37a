/*
 * A supporter gadget that, once activated, shows an image-only remote view built from
 * permission-request string resources and launches PermissionDialogActivity through its intent. It
 * also supplies a fixed full-screen wallpaper asset path and the name "PermissionRequestSpeak".
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.permissionrequest

import android.content.Context
import android.content.Intent
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.deck2.PermissionDialogActivity
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget
import app.format.RemoteViewsProvider

class PermissionRequestSpeakGadget(context: Context) : SupporterGadget(context){

    override fun getFullScreenWallpaper() = "fullscreen/fullscreen_wallpaper_backup.webp"

    override fun onActivate() {
        // Base activation runs before the views are set, so the views are built only after the
        // parent's activation logic has finished.
        super.onActivate()
        // The remote view comes first, then the short text; text_1 is passed a second time as the
        // third argument, besides appearing inside the view.
        setViews(
            RemoteViewsProvider.createImageOnly(
            context,
            null,
            context.getString(R.string.permission_request_speak_remote_view_text_1),
            null,
            context.getString(R.string.permission_request_speak_remote_view_text_2)),
            context.getString(R.string.permission_request_speak_remote_view_short_text),
            context.getString(R.string.permission_request_speak_remote_view_text_1)
        )
    }

    override fun getIntent(): Intent =
        Intent(context, PermissionDialogActivity::class.java)

    override fun getGadgetName() = "PermissionRequestSpeak"

    companion object
}
