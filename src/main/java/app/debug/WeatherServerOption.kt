/*
 * Server option that flips WniWeatherDownload.useStaging and toasts the new target; the mode label
 * always follows that flag.
 */
package app.debug

import android.content.Context
import app.download3.WniWeatherDownload

internal class WeatherServerOption : ServerOption() {
    override fun getTitle(): String = "天気"
    override fun getMode(): String = if (WniWeatherDownload.useStaging) "検証用" else "商用"

    override fun toggle(context: Context) {
        WniWeatherDownload.useStaging = !WniWeatherDownload.useStaging
        showServerChangedToast(context, getTitle(), getMode())
    }
}
