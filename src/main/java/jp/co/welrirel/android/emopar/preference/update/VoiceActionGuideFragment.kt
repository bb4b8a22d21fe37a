/*
 * Shows the voice-action guide as HTML-formatted text, with a button that opens
 * SettingVoiceActionActivity and then finishes the hosting activity. Because of that finish, going
 * back from the settings screen does not return to this guide.
 */
package jp.co.welrirel.android.emopar.preference.update

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.preference.SettingVoiceActionActivity

class VoiceActionGuideFragment : Fragment() {
    companion object Factory {
        fun newInstance(): VoiceActionGuideFragment = VoiceActionGuideFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_about_voiceaction, null)
        // The description string is parsed as HTML, so its markup renders as styled text rather
        // than literal tags.
        view?.findViewById<TextView>(R.id.title_app_info)?.let { titleElem ->
            titleElem.setText(Html.fromHtml(getString(R.string.description_about_voiceaction)))
        }
        view?.findViewById<Button>(R.id.button_gotosetting)?.let { button ->
            button.setOnClickListener{ v -> openVoiceActionSettings(this, v) }
        }

        return view
    }

    private fun openVoiceActionSettings(fragment: Fragment, v: View) {
        // The intent is built from the host activity and started before finish, so the new screen
        // launches while the host still exists.
        val intent = Intent(fragment.getActivity(), SettingVoiceActionActivity::class.java)
        fragment.startActivity(intent)
        fragment.getActivity()?.finish()
    }
}
