/*
 * Debug option whose toggle opens a list of every ServerType entry. Choosing an entry stores it
 * through LoginHelper.setServerType and shows a toast naming the choice. getMode reads the current
 * type from ServerAccessHelper rather than from the choice made here.
 */
package app.debug

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import app.download2.ServerAccessHelper
import app.download2.ServerAccessHelper.ServerType
import jp.co.welrirel.android.emopar.preference.cocoroid.LoginHelper

internal class ServerTypeSetting : ServerOption() {

    private fun showServerTypeDialog(context: Context) {
        // Labels are each entry's toString in declaration order, so the clicked index maps
        // straight back into the same types array.
        val serverTypes = ServerType.entries
        val types = serverTypes.toTypedArray()
        val typeStrings = arrayOfNulls<CharSequence>(types.size)
        val count = types.size
        for (i in 0 until count) {
            typeStrings[i] = types[i].toString()
        }

        var title = "Cocoro Server type"
        val onClickListener: DialogInterface.OnClickListener =
            DialogInterface.OnClickListener { dialog: DialogInterface, which: Int ->
                applyServerType(context, types, title, dialog, which)
            }
        AlertDialog.Builder(context)
            .setTitle(title)
            .setItems(typeStrings, onClickListener)
            .create()
            .show()
    }

    private fun applyServerType(
        context: Context,
        serverTypes: Array<ServerType>,
        title: String,
        dialog: DialogInterface,
        which: Int
    ) {
        LoginHelper.setServerType(context, serverTypes[which])
        val value = serverTypes[which]
        // The when is used as a value and must cover every ServerType entry, so adding an entry
        // stops this from compiling until it is mapped.
        var serverModeString = when (value) {
            ServerType.PRODUCTION -> "商用"
            ServerType.STAGING -> "検証"
            ServerType.DEVELOP -> "開発"
        }


        // The toast joins the dialog title with the chosen server's label.
        Toast.makeText(context, title + "を" + serverModeString + "にしました", Toast.LENGTH_SHORT)
            .show()
    }

    override fun getTitle(): String {
        return "COCOROサーバ"
    }

    override fun getMode(): String {
        return ServerAccessHelper.getServerType().toString()
    }

    override fun toggle(context: Context) {
        showServerTypeDialog(context)
    }

}
