/*
 * Shows a single-choice dialog for choosing the user's home prefecture. The first row is a default
 * entry, followed by the prefecture names from CityCodeExplorer. The stored home value, parsed as
 * a base-10 number, decides which row starts checked. Picking a row saves its index through
 * UserProfile right away and closes the dialog.
 */
package app.localnews

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.citycode.CityCodeExplorer
import app.device.MaterialDialogs
import app.model.UserProfile
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import jp.co.welrirel.android.emopar.R

/**
 * 地域のニュースメニューで表示される都道府県選択ダイアログ
 */
class PrefectureDialogFragment : DialogFragment() {

    companion object {
        /**
         * 都道府県選択ダイアログのインスタンスを作成する
         * @return 都道府県選択ダイアログ
         */
        fun newInstance(): PrefectureDialogFragment {
            // The fragment takes no arguments, so it is given an empty Bundle.
            val fragment = PrefectureDialogFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        val builder = MaterialDialogs.createDialogBuilderWithTitleRes(activity,R.string.menu_select_local_news_pref)
        val explorer = CityCodeExplorer.getInstance(requireContext())
        val prefMap = explorer.prefectureNames
        val list = arrayListOf(builder.context.getString(R.string.general_default))
        // Index 0 is the default label, and prefecture names follow in the map's iteration order,
        // so prefecture n is at index n.
        val options = (list + prefMap.map { it.value!! }).toTypedArray()
        val home = UserProfile.getHomeCountry(builder.context)
        // The saved value is read back as the checked row index, mirroring the index written in
        // onPrefectureSelected.
        val number = Integer.parseInt(home, 10)
        // Selection needs no confirm button. Tapping a row commits it at once.
        builder.setSingleChoiceItems(options, number) { dialog: DialogInterface, which: Int -> onPrefectureSelected(builder, dialog, which) }
        builder.setNegativeButton(R.string.settings_close) { dialog: DialogInterface, which: Int -> onNegativeClick(dialog, which) }
        return builder.create()
    }

    /**
     * ダイアログの選択イベント
     */
    private fun onPrefectureSelected(materialAlertDialogBuilder: MaterialAlertDialogBuilder, dialogInterface: DialogInterface, index: Int) {
        // The raw row index is stored. For example, choosing the third row saves 2, which checks
        // that same row the next time the dialog opens.
        UserProfile.setHomeCountry(materialAlertDialogBuilder.context, index)
        dialogInterface.dismiss()
    }

    /**
     * ダイアログの拒否イベント
     */
    private fun onNegativeClick(dialogInterface: DialogInterface, index: Int) {
        // Nothing
    }
}
