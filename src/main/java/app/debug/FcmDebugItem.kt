/*
 * Lets a debugger pick the FCM environment from a list of every
 * EnvFirebaseMessagingService.Environment2 entry instead of flipping a flag. Toggling only opens
 * the dialog. Choosing an entry moves all subscriptions over to the new environment. getMode
 * reports whatever environment is current, so it changes only once a choice is made.
 */
package app.debug

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import jp.co.welrirel.android.environment.EnvFirebaseMessagingService

class FcmDebugItem : ServerOption() {

    private fun showServerTypeDialog(context: Context) {

        val types = EnvFirebaseMessagingService.Environment2.entries.toTypedArray()
        val title = "FCM Server type"
        val onSelect =
            DialogInterface.OnClickListener { dialog, which ->
                // 現在のSubscriptionをunsubscribeしてからサーバーを切り替え、新しい環境でsubscribeしなおす
                val subscriptionUpdater = EnvFirebaseMessagingService.SubscriptionUpdater.getInstance(context)
                subscriptionUpdater.unsubscribeAll()
                EnvFirebaseMessagingService.setCurrentEnvironment(types[which])
                subscriptionUpdater.subscribeAll()
                Toast.makeText(context, "${title}を${types[which]}にしました", Toast.LENGTH_SHORT).show()
            }
        AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(Array<CharSequence>(types.size) { types[it].toString() }, onSelect)
                .create()
                .show()
    }

    override fun toggle(context: Context) {
        showServerTypeDialog(context)
    }

    override fun getTitle(): String {
        return "FCM"
    }

    override fun getMode(): String {
        return EnvFirebaseMessagingService.getCurrentEnvironment().toString()
    }
}
