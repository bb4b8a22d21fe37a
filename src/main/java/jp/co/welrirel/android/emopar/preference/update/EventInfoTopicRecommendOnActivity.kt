/*
 * Hosts EventInfoPlannerDisableFragment in the single-fragment layout and records in default
 * shared preferences that the screen was shown. shouldShowRecommendOn combines that flag with the
 * EventInfoPlanner consent to decide whether the screen is still due.
 */
package jp.co.welrirel.android.emopar.preference.update

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import app.consent.ConsentPreferenceManager
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.planner.eventinfo.EventInfoPlanner

class EventInfoTopicRecommendOnActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_fragment)
        val kikipaMigrationFragment = EventInfoPlannerDisableFragment.newInstance()
        // Only a fresh start adds the fragment; after recreation the fragment manager restores it,
        // so a second replace is avoided.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().apply {
                replace(R.id.container, kikipaMigrationFragment)
                commit()
            }
        }
        // NOTE: このActivityを表示したことを記憶 データ保存用にpreference
        val preferences = PreferenceManager.getDefaultSharedPreferences(this.applicationContext)
        val editor: android.content.SharedPreferences.Editor = preferences.edit()
        // Written on every onCreate, recreation included; shouldShowRecommendOn reads this key
        // first.
        editor.putBoolean("SHOWN_EVENTINFO_TOPIC_RECOMMEND_ON", true)
        editor.apply()
    }

    companion object {
        /**
         * Returns true only when this flag is unset or false and EventInfoPlanner is not fully
         * agreed; a stored true returns false without consulting consent.
         */
        fun shouldShowRecommendOn(context: Context): Boolean {
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SHOWN_EVENTINFO_TOPIC_RECOMMEND_ON", false)) {
                return false
            }
            val consent = ConsentPreferenceManager.getInstance(context)
            if (consent.isFullyAgreedFor(EventInfoPlanner::class.java.name)) {
                return false
            }
            return true
        }
    }
}
