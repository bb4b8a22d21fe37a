/*
 * Suggests installing or updating a weather widget package from the store. The bubble completes
 * when weather support is unavailable, or in the Nfp edition. Otherwise it completes once the
 * package is installed at version code 14 or later, with its enabled setting left at the default.
 */
package bubble

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.systemwrapper.EditionUtility
import app.util.DebugLog
import app.device.DeviceCapabilities as WeatherSupport

class WeatherUpdateBubble(private val mContext: Context) :
    Bubble(mContext, mContext.getString(R.string.weather_bubble), 1) {

    /**
     * getPackageInfo throws when the package is not installed; the catch turns that into false,
     * which keeps the bubble shown.
     */
    private fun isWeatherWidgetEnabled(): Boolean {
        val pm = mContext.packageManager
        try {
            val pi = pm.getPackageInfo(PACKAGE, 0)
            val app_versioncode = pi.versionCode
            val setting = pm.getApplicationEnabledSetting(pi.packageName)
            // Only COMPONENT_ENABLED_STATE_DEFAULT counts here; an explicitly enabled state and a
            // disabled state both give false.
            val enabled = setting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
            DebugLog.debugLog(
                TAG,
                "versionCode:$app_versioncode enable:$enabled"
            )
            if (14 <= app_versioncode && enabled) {
                return true
            }
        } catch (e: Exception) {
            DebugLog.debugLog(TAG, "Exception:$e")
        }
        return false
    }

    override val isCompleted: Boolean
        get() {
            if (!WeatherSupport.isAvailable()) {
                return true
            }
            if (true == EditionUtility.isNfpEdition(mContext)) {
                return true
            }
            return isWeatherWidgetEnabled()
        }

    override fun getIntent(): Intent? {
        val url = "market://details?id=" + PACKAGE
        return Intent(Intent.ACTION_VIEW, Uri.parse(url))
    }

    companion object {
        private val PACKAGE: String = "jp.co.yahoo.android.weather.keyguardwidget"

        private val TAG: String = "WeatherUpdateBubbleData"

    }
}
