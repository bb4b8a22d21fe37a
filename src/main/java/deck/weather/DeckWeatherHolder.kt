package deck.weather

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.list.BaseHolder
import app.list.ListItem
import jp.co.welrirel.android.emopar.R

/**
 * The deck's weather card: the week's weather at the last known place, one row a day (date,
 * icon, weather, highest / lowest temperature, chance of rain). A row with a link opens it.
 */
class DeckWeatherHolder(private val inflater: LayoutInflater, rootView: ViewGroup) :
    BaseHolder(inflater, rootView, R.layout.deck_weather) {

    override fun bind(data: ListItem) {
        if (data !is DeckWeatherHolderData) {
            reportUnsupported(data, DeckWeatherHolderData::class.java.simpleName)
            return
        }
        // The item's spans read the deck screen's resources.
        val activity = itemView.context as AppCompatActivity
        val rows = itemView.findViewById<LinearLayout>(R.id.deck_weather_rows)
        clearContainer(rows)
        val items = data.weeklyWeather.filterNotNull()
        itemView.findViewById<TextView>(R.id.deck_weather_area).text = items.firstOrNull()?.area
        for (item in items) {
            val row = inflater.inflate(R.layout.deck_weather_row, rows, false)
            row.findViewById<TextView>(R.id.deck_weather_date).text = item.dateSpan(activity, false)
            if (item.iconRes != 0) {
                row.findViewById<ImageView>(R.id.deck_weather_icon).setImageResource(item.iconRes)
            }
            row.findViewById<TextView>(R.id.deck_weather_text).text = item.weatherStr
            row.findViewById<TextView>(R.id.deck_weather_temp).text = item.tempSpan(activity, false)
            row.findViewById<TextView>(R.id.deck_weather_pop).text = item.pop
            item.url?.let { url ->
                row.setOnClickListener {
                    launchIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)), "Weather", item.area)
                }
            }
            rows.addView(row)
        }
    }
}
