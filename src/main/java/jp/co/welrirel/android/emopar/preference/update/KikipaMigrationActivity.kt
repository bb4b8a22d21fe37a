/*
 * Hosts VoiceActionGuideFragment and sets SHOWN_KIKIPA_MIGRATE_DESCRIPTION to true whenever it is
 * created. The companion reads and resets that flag, so the description is pending only after
 * clearDescriptionShown has stored false and before this activity next opens.
 */
package jp.co.welrirel.android.emopar.preference.update

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import jp.co.welrirel.android.emopar.R

class KikipaMigrationActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_fragment)
        val kikipaMigrationFragment = VoiceActionGuideFragment.newInstance()
        // Only a fresh start adds the fragment; on recreation the fragment manager restores the
        // one already attached.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().apply {
                replace(R.id.container, kikipaMigrationFragment)
                commit()
            }
        }
        // NOTE: このActivityを表示したことを記憶 データ保存用にpreference
        val preferences = PreferenceManager.getDefaultSharedPreferences(this.applicationContext)
        val editor: android.content.SharedPreferences.Editor = preferences.edit()
        editor.putBoolean("SHOWN_KIKIPA_MIGRATE_DESCRIPTION", true)
        editor.apply()
    }

    companion object {
        fun isDescriptionPending(context: Context): Boolean {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // The missing-key default is true, so an install where clearDescriptionShown was never
            // called reports false; only an explicit false makes the description pending.
            return !preferences.getBoolean("SHOWN_KIKIPA_MIGRATE_DESCRIPTION", true)
        }

        @JvmStatic
        fun clearDescriptionShown(context: Context) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor: android.content.SharedPreferences.Editor = preferences.edit()
            editor.putBoolean("SHOWN_KIKIPA_MIGRATE_DESCRIPTION", false)
            editor.apply()
        }
    }
}
