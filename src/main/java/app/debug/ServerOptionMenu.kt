/*
 * Shows a dialog of debug server options, each row labelled by its describe() text. Tapping a row
 * calls that option's toggle with the dialog's context.
 */
package app.debug

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import jp.co.welrirel.android.emopar.R

class ServerOptionMenu {

    private fun onOptionSelected(options: List<ServerOption>, context: Context, dialog: DialogInterface, which: Int) {
        val option = options.get(which)
        option.toggle(context)
    }

    /**
     * A fresh list is built on every call, and onOptionSelected indexes into the same list that
     * produced the labels, so row positions follow this add order exactly.
     */
    private fun createOptionList(): List<ServerOption> {
        return mutableListOf<ServerOption>().apply {
            add(NewsModeItem())
            add(ScenarioToggle())
            add(EpgDebugItem())
            add(OreparaSwitch())
            add(ImageUrlServerOption())
            add(WeatherServerOption())
            add(FcmDebugItem())
            add(StationExploreToggle())
            add(ServerTypeSetting())
            add(ElementToggleSetting())
            add(EventDebugItem())
            add(ScrapingBlacklistToggle())
            add(SpotInfoDebugItem())
            add(GourmetInfoDebugItem())
            add(LocalInfoServerOption())
            add(LocalNewsServerOption())
            add(MovieInfoServerOption())
            add(AquosRankingServerOption())
            add(ServiceModeToggle())
            add(GoogleTrendDebugItem())
        }
    }

    fun showOptionDialog(context: Context) {
        val options = createOptionList()
        // The labels are read once when the dialog is built, and setItems closes the dialog on a
        // tap, so a changed mode appears only on the next opening.
        AlertDialog.Builder(context)
            .setTitle(R.string.window_title_serverOption)
            .setItems(options.map { it.describe() }.toTypedArray()) { dialog, which ->
                onOptionSelected(options, context, dialog, which)
            }
            .show()
    }
}
