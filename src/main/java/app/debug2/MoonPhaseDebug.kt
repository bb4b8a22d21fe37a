/*
 * Builds a debug dialog that forces a moon phase and fills the Weather.URI_POINT table with a
 * synthetic 3-hour forecast. Each radio group applies its choice as soon as it changes. Both
 * handlers raise the inherited store's priority to HIGH. The only way out is the close button,
 * which undoes both overrides through resetWeather. The moon and weather settings are independent
 * and can be combined before closing.
 */
package app.debug2

import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioGroup
import app.db.LocationDb
import app.db.WeatherDao
import app.device.IconResolver
import app.model.SpeechPriority
import app.util.DateUtils
import app.util.DebugLog
import java.util.Calendar
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.environment.db.contact.Weather

class MoonPhaseDebug(context: Context) : DebugItem(context) {
    override fun getTitle(): String {
        return "🌕月の満ち欠け"
    }

    override fun getKey(): String {
        return "MoonPhase"
    }

    public override fun showDialog() {
        val inflater = LayoutInflater.from(context)
        val builder = AlertDialog.Builder(context)
        builder.setTitle("🌕月の満ち欠け強制表示")
        val view: View = inflater.inflate(R.layout.dialog_moonphase, null)
        val moonPhase = view.findViewById<RadioGroup>(R.id.moonPhase)
        // Every change takes effect at once; there is no confirm step.
        moonPhase.setOnCheckedChangeListener { group: RadioGroup?, checkedId: Int -> onMoonPhaseCheckChanged(checkedId) }
        val checkGroup =
            view.findViewById<RadioGroup>(R.id.check3hWeather)
        checkGroup.setOnCheckedChangeListener { group: RadioGroup?, checkedId: Int -> on3HourWeatherCheckChanged(checkedId) }
        builder.setView(view)
        builder.setPositiveButton("閉じる") { dialog: DialogInterface?, which: Int -> resetWeather() }
        // Back presses and outside taps cannot dismiss the dialog, so every exit runs
        // resetWeather.
        builder.setCancelable(false)
        builder.show()
    }

    /**
     * Resets the forced moon phase and deletes every point row, since a null selection matches all
     * rows. It then sets priority to INVISIBLE.
     */
    private fun resetWeather() {
        IconResolver.moonPhase.reset()
        context.contentResolver.delete(Weather.URI_POINT, null, null)
        store.setPriority(SpeechPriority.INVISIBLE)
    }

    private fun on3HourWeatherCheckChanged(checkedId: Int) {
        DebugLog.debugLog("MoonPhaseDebugData", "on3HourWeatherCheckChanged " + checkedId)
        // Any other checked id yields -1, so the guard below skips all writes.
        val code = when (checkedId) {
            R.id.check3hSunny -> 1
            R.id.check3hRain -> 12
            else -> -1
        }
        if (code >= 0) {
            // All existing point rows are cleared first, so the table holds only the forced
            // series.
            context.contentResolver.delete(Weather.URI_POINT, null, null)
            val values = ContentValues()
            // The !! throws if no AREANAME is found for the last location.
            val areaName = WeatherDao.getLocationColumn(
                context,
                LocationDb.getLastLocation(context, false),
                "AREANAME"
            )!!
            val calendar = Calendar.getInstance()
            // The series starts at today's midnight. Sixteen 3-hour steps run from 00:00 today to
            // 21:00 tomorrow, since 15 × 3 = 45 hours.
            DateUtils.clearTimeOfDay(calendar)
            val count = 16
            for (i in 0 until count) {
                values.put("AREA", areaName)
                values.put("WEATHER_CODE", code)
                values.put("TIMEMILLIS", calendar.timeInMillis)
                values.put("TEMP", 20)
                values.put("RAIN", 30)
                context.contentResolver.insert(Weather.URI_POINT, values)
                values.clear()
                calendar.add(Calendar.HOUR, 3)
            }
            // Priority is raised only when a series was written.
            store.setPriority(SpeechPriority.HIGH)
        }
    }

    private fun onMoonPhaseCheckChanged(checkedId: Int) {
        DebugLog.debugLog(
            "MoonPhaseDebugData",
            "onMoonPhaseCheckChanged " + checkedId + " full:" + R.id.moonFull
        )
        // An unknown id leaves phase null and skips setPhase, but priority is still raised below.
        val phase: Int?
        phase = when (checkedId) {
            R.id.moonSickle -> 7
            R.id.moonFull -> 14
            R.id.moonSlimMoon -> 21
            R.id.moonNewMoon -> 0
            R.id.moonNewHalfMoon -> 3
            else -> null
        }
        if (phase != null) {
            IconResolver.moonPhase.setPhase(phase)
        }
        store.setPriority(SpeechPriority.HIGH)
    }
}
