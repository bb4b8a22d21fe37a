/*
 * A supporter gadget that shows a centered card asking the user to reset their frequently used
 * rail routes, and opens RailRouteSettingActivity through its intent.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.railresetencourage

import android.content.Context
import android.content.Intent
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget
import jp.co.welrirel.android.emopar.preference.railroute.RailRouteSettingActivity
import app.format.RemoteViewsProvider

class RailResetEncourageGadget(context: Context) : SupporterGadget(context) {

    override fun getIntent(): Intent =
        Intent(context, RailRouteSettingActivity::class.java)

    override fun getGadgetName() = "RailResetEncourage"

    /**
     * The view is rebuilt on every resume instead of once at activation. The short text is empty,
     * the third text is a single space, and the final true flag is passed to the centered layout.
     */
    override fun onResume() {
        setViews(
            RemoteViewsProvider.createImageOnlyCentered(
                context,
                null,
                "よく使う路線",
                "",
                context.getString(R.string.railreset_encourage_remote_view_body),
                true
            ),
            "",
            " "
        )
    }
}
