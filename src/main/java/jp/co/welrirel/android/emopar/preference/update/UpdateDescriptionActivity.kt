/*
 * Hosts AppInfoFragment in the single-fragment layout and sets IS_UPDATE_V10_1_5_READ to true in
 * default shared preferences each time it is created.
 */
package jp.co.welrirel.android.emopar.preference.update

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.systemwrapper.EditionUtility

class UpdateDescriptionActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_fragment)

        val updateFragment = AppInfoFragment.newInstance()
        // A fresh start adds the fragment; after recreation the restored one is kept.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().apply {
                replace(R.id.container, updateFragment)
                commit()
            }
        }
        // NOTE: このActivityを表示したことを記憶 データ保存用にpreference
        val preferences = PreferenceManager.getDefaultSharedPreferences(this.applicationContext)
        val editor: android.content.SharedPreferences.Editor = preferences.edit()
        // Rewritten on every onCreate, including after rotation.
        editor.putBoolean("IS_UPDATE_V10_1_5_READ", true)
        editor.apply()
    }

    companion object {

        /**
         * Returns false whatever the context or stored flag.
         */
        fun shouldShowUpdateDescription(context: Context): Boolean {
            EditionUtility.getVersion()
            return false
        }
    }
}
