/*
 * Builds the app-info screen from a layout. The title is chosen by the current character package,
 * with the stored nickname filled in; the version text uses a fixed string, and the compatibility
 * text is rendered from HTML. The close button finishes the hosting activity. Each view lookup is
 * null-tolerant, so a layout missing an id simply skips that part.
 */
package jp.co.welrirel.android.emopar.preference.update

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import java.util.ArrayList
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider
import jp.co.welrirel.android.systemwrapper.SystemPropertyReader

/**
 * UpdateDescriptionActivityから表示されるアプリ情報画面。
 * キャラクタ別のタイトル、バージョン、対応情報を表示する。
 */
class AppInfoFragment : Fragment() {
    companion object Factory {
        fun newInstance(): AppInfoFragment = AppInfoFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflating with a null parent drops the root element's layout parameters; the fragment
        // manager attaches the returned view itself.
        val view = inflater.inflate(R.layout.fragment_app_info, null)
        view.findViewById<Button>(R.id.button_gotosetting)?.let{
            closeButton -> closeButton.setOnClickListener{v -> closeOnClick(this, v)}
        }
        // NOTE: キャラクタによって表示を変える
        val characterId =  CharacterRepositoryProvider.getInstance(this@AppInfoFragment.activity?.applicationContext).getCurrentPackage()

        view.findViewById<TextView>(R.id.title_app_info)?.let{ textView ->
            val preferences = PreferenceManager.getDefaultSharedPreferences(this@AppInfoFragment.activity?.applicationContext)
            // A missing nickname preference becomes an empty string, so the title format always
            // gets a non-null argument.
            val nickname = preferences.getString("preference_your_nickname", "") ?: ""
            // Only "orengin" and "tsubuta" get their own titles; any other character id falls
            // through to the normal title.
            textView.setText(when (characterId) {
                "orengin" -> getString(R.string.description_app_info_title_orengin, nickname)
                "tsubuta" -> getString(R.string.description_app_info_title_tsubuta, nickname)
                else -> getString(R.string.description_app_info_title_normal, nickname)
            })
        }
        view.findViewById<TextView>(R.id.version_app_info)?.let{
            textView -> textView.setText(getString(R.string.description_app_info_version, "13.2.13"))
        }
        view.findViewById<TextView>(R.id.compatibility_app_info)?.let {
            // Html.fromHtml turns the <br /> separators built below into line breaks.
            textView -> textView.setText(Html.fromHtml(buildCompatibilityText()))
        }

        return view
    }

    private fun closeOnClick(fragment: AppInfoFragment, v: View) {
        // This finishes the whole hosting activity, not just the fragment; when the fragment is
        // detached, the activity is null and the click does nothing.
        fragment.activity?.finish()
    }

    private fun buildCompatibilityText(): String {
        // The list only ever holds the latest-compatibility string, so the joined result is that
        // one string with no separator.
        val compatibilityStringList: ArrayList<Int> = arrayListOf()
        compatibilityStringList.add(R.string.description_app_info_compatibility_latest)
        try {
            // NOTE: 初回APIレベルを解析するのみで、結果は使用しない
            Integer.parseInt(SystemPropertyReader.getString("ro.product.first_api_level"))
        }catch (e: NumberFormatException) {
            // NOTE: 失敗は無視する
        }
        // Each resource id is resolved through getString, and <br /> is placed between entries.
        return compatibilityStringList.joinToString(
            separator = "<br />",
            transform = { str -> getString(str) } )
    }
}
