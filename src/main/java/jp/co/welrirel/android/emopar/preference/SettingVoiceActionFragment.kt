/*
 * Preference screen loaded from pref_voice_action_setting that opens
 * VoiceActionTriggerDialogFragment for trigger preferences, with this fragment set as its target.
 */
package jp.co.welrirel.android.emopar.preference

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import jp.co.welrirel.android.emopar.R

/**
 * 音声回答設定
 */
class SettingVoiceActionFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.pref_voice_action_setting)
    }

    override fun onDisplayPreferenceDialog(preference: Preference?) {
        // requireFragmentManager throws IllegalStateException if the fragment is not attached.
        val fm = requireFragmentManager()
        // Only VoiceActionTriggerDialogPreference is handled; super is not called, so other
        // preference types show no dialog.
        when (preference) {
            is VoiceActionTriggerDialogPreference -> {
                VoiceActionTriggerDialogFragment.newInstance(preference.key).apply {
                    // The preference key is passed to the dialog, and this fragment is set as its
                    // target with request code 0.
                    setTargetFragment(this@SettingVoiceActionFragment, 0)
                }.show(fm, TAG)
            }
        }
    }

    companion object {
        private const val TAG = "SettingVoiceActionFragment"
    }
}
