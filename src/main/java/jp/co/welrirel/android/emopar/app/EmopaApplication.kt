/*
 * Sets up the app process: it limits the JobScheduler IDs WorkManager may use. In onCreate it
 * creates a throwaway WebView unless night mode is known to be off, then applies the saved theme
 * mode and makes sure the key kept by CocoroPrefs exists.
 */
package jp.co.welrirel.android.emopar.app

import android.webkit.WebView
import androidx.preference.PreferenceManager
import androidx.work.Configuration
import app.config.ConfigurationDispatcher
import app.device.applyThemeMode as initThemeMode

class EmopaApplication : ConfigurationDispatcher(), Configuration.Provider {
    /**
     * WorkManager only hands out JobScheduler IDs from 8 up to Int.MAX_VALUE, so IDs 0 to 7 stay
     * outside its range.
     */
    override fun getWorkManagerConfiguration(): Configuration =
        Configuration.Builder()
            .setJobSchedulerJobIdRange(8, Int.MAX_VALUE)
            .build()

    override fun onCreate() {
        super.onCreate()
        val config = resources?.configuration?.uiMode?.and(android.content.res.Configuration.UI_MODE_NIGHT_MASK)
        // A null uiMode is treated like any night setting other than UI_MODE_NIGHT_NO, so the
        // WebView is still created.
        if (config == null || config != android.content.res.Configuration.UI_MODE_NIGHT_NO) {
            try {
                WebView(applicationContext)
            } catch (e: Exception) {

            }
        }
        val sp = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        initThemeMode(sp)
        
        jp.co.welrirel.android.emopar.preference.cocoroid.CocoroPrefs.ensureCroudKey(applicationContext)
    }
}
