/*
 * Debug dialog fragment that replaces the point-weather rows with a chosen fake forecast or clears
 * them. The set button maps the checked radio id to a weather code. If an area name exists for the
 * current location, it deletes all point rows and inserts sixteen new ones. The clear button only
 * deletes.
 */
package app.debug

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.ContentValues
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioGroup
import jp.co.welrirel.android.emopar.R
import app.db.LocationDb
import app.db.WeatherDao
import app.util.DateUtils
import jp.co.welrirel.android.environment.db.contact.Weather
import java.util.Calendar

class WeatherDebugDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var dialog: AlertDialog? = null
        val activity: Activity? = activity
        if (activity != null) {
            val inflater: LayoutInflater = activity.layoutInflater
            val view: View = inflater.inflate(R.layout.debug_dialog_weather, null)
            val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
            builder.setTitle("ピンポイント天気デバッグ")
                .setPositiveButton("セット", { d: DialogInterface, w: Int -> onWeatherSetClicked(view, d, w) })
                .setNegativeButton("クリア", { d: DialogInterface, w: Int -> onWeatherClearClicked(d, w) })
                .setView(view)
            dialog = builder.create()
        }
        // With no activity, dialog stays null and ends in an IllegalStateException, because
        // onCreateDialog has to return a dialog.
        if (dialog == null) {
            throw IllegalStateException("Activity cannot be null")
        }
        return dialog as Dialog
    }

    private fun onWeatherSetClicked(view: View, dialog: DialogInterface, which: Int) {
        // With nothing checked the id is -1, which insertWeatherData treats like any unknown id
        // and returns.
        insertWeatherData(view.findViewById<RadioGroup>(R.id.weatherCodes).getCheckedRadioButtonId())
    }

    private fun insertWeatherData(id: Int) {
        val weatherCode: Int
        // An unmatched id returns before any delete, so the existing rows stay as they are.
        when (id) {
            R.id.weatherCodeSunny -> weatherCode = 1
            R.id.weatherCodeCloudy -> weatherCode = 7
            R.id.weatherCodeRainy -> weatherCode = 12
            R.id.weatherCodeSnowy -> weatherCode = 13
            else -> return
        }
        val values: ContentValues = ContentValues()
        // Returns without touching the old rows when no area name exists for the current location.
        val areaName: String = WeatherDao.getLocationColumn(context,
            LocationDb.getCurrentLocation(context, false), "AREANAME") ?: return
        // The delete has no selection, so it removes every point-weather row and not only the rows
        // for this area.
        context.getContentResolver().delete(Weather.URI_POINT, null, null)
            val calendar: Calendar = Calendar.getInstance()
            // Example: starting at today 00:00, i runs from 0 to 15, so rows fall at 00:00, 03:00
            // and onward up to 45 hours later, which is 21:00 tomorrow. Every row has temperature
            // 20 and rain 30.
            DateUtils.clearTimeOfDay(calendar)
            // 16 entries at 3-hour intervals from the start of today
            for (i in 0 .. 15) {
                values.put("AREA", areaName)
                values.put("WEATHER_CODE", weatherCode)
                values.put("TIMEMILLIS", calendar.getTimeInMillis())
                values.put("TEMP", 20)
                values.put("RAIN", 30)
                context.getContentResolver().insert(Weather.URI_POINT, values)
                // The ContentValues object is reused, so clear() empties it before the next row is
                // filled.
                values.clear()
                calendar.add(Calendar.HOUR, 3)
            }
    }

    private fun onWeatherClearClicked(dialog: DialogInterface, which: Int) {
        // Removes all point-weather rows with no location or area check.
        context.getContentResolver().delete(Weather.URI_POINT, null, null)
    }
}
