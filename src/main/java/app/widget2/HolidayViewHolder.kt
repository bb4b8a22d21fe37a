/*
 * Renders a DailyInfo row. bind checks the item type, adjusts the header decorations, then fills
 * the holiday, flower, fortune, solar term and moon blocks. A block is set to GONE when its fields
 * are null. Otherwise it gets its text and a click listener that launches the item's prebuilt
 * Intent under the label "Anniversary", and it is made INVISIBLE before animateView. The separator
 * shows if either the solar term or the moon exists, and a delayed announcement follows.
 */
package app.widget2

import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.list.BaseHolder
import app.list.ListItem
import jp.co.welrirel.android.emopar.R

class HolidayViewHolder(
    private val inflater: LayoutInflater,
    rootView: ViewGroup
) : BaseHolder(inflater, rootView, R.layout.adt_holiday) {

    override fun bind(data: ListItem) {
        if (data is DailyInfo) {
            hideDecorations()
            bindDailyInfo(data)
        } else {
            // Any other ListItem type is reported instead of bound, and the views keep their
            // previous content.
            reportUnsupported(data, DailyInfo::class.java.simpleName)
        }
    }

    private fun hideDecorations() {
        // The header decoration and subject views go to showDecorations, and the item decoration
        // goes to animateView with the same arguments the blocks use.
        showDecorations(listOf<View>(
            itemView.findViewById<ImageView>(R.id.adh_header_decoration),
            itemView.findViewById<TextView>(R.id.adh_holiday_subject)
        ))
        animateView(itemView.findViewById<ImageView>(R.id.adt_item_decoration), 30L, false, false)
    }

    private fun bindDailyInfo(item: DailyInfo) {
        // 祝日の絵文をバインド
        val holiday = itemView.findViewById<LinearLayout>(R.id.adh_holiday2)
        // Both fields are needed. An empty holiday name with a URL still shows the block, with
        // blank name text.
        if (item.holiday == null || item.holidayIntent == null) {
            holiday.visibility = View.GONE
        } else {
            // 祝日の絵文を括り付ける
            holiday.visibility = View.INVISIBLE
            itemView.findViewById<TextView>(R.id.adh_holiday2_month).text = item.month
            itemView.findViewById<TextView>(R.id.adh_holiday2_day).text = item.day
            itemView.findViewById<TextView>(R.id.adh_holiday2_name).text = item.holiday
            holiday.setOnClickListener {
                launchIntent(item.holidayIntent, "Anniversary", item.holiday)
            }
            animateView(holiday, 30L, false, false)
        }

        // 花の絵文固定項目をバインド
        val flower = itemView.findViewById<LinearLayout>(R.id.adh_flower)
        // Only the name is really decisive here, because DailyInfo builds webSearchIntent whenever
        // anniversary consent is given.
        if (item.searchQuery == null || item.webSearchIntent == null) {
            flower.visibility = View.GONE
        } else {
            flower.visibility = View.INVISIBLE
            val nameView = itemView.findViewById<TextView>(R.id.adh_flower_name)
            nameView.text = item.searchQuery
            flower.setOnClickListener {
                launchIntent(item.webSearchIntent, "Anniversary", item.searchQuery!!)
            }
            animateView(flower, 30L, false, false)
        }

        // 占いの絵文をバインド
        val fortune = itemView.findViewById<LinearLayout>(R.id.adh_fortune)
        // A profile without a stored birthday leaves the zodiac fields null, so this block
        // disappears even though fortuneIntent exists.
        if (item.zodiacName == null || item.zodiacImage == null || item.fortuneIntent == null) {
            fortune.visibility = View.GONE
        } else {
            fortune.visibility = View.INVISIBLE
            itemView.findViewById<ImageView>(R.id.adh_fortune_icon).setImageResource(item.zodiacImage)
            itemView.findViewById<TextView>(R.id.adh_fortune_star).text = item.zodiacName
            itemView.findViewById<TextView>(R.id.adh_fortune_text).text = item.fortuneText
            fortune.setOnClickListener {
                // The detail text joins the name and the rank with a comma, for example the sign
                // name followed by ",3位".
                launchIntent(item.fortuneIntent, "Anniversary", "${item.zodiacName},${item.fortuneText}")
            }
            animateView(fortune, 30L, false, false)
        }

        // 月の絵文・季節の絵文をバインド
        bindSolarTerm(item.solarTerm, item.moon != null)
        bindMoon(item.moon, item.solarTerm != null)
        if (item.solarTerm == null && item.moon == null) {
            itemView.findViewById<LinearLayout>(R.id.adh_separator).visibility = View.GONE
        } else {
            itemView.findViewById<LinearLayout>(R.id.adh_separator).visibility = View.VISIBLE
        }

        // Runs 200 ms later on a Handler tied to the current thread's looper and announces
        // position + 1, so row 4 announces 5.
        Handler().postDelayed({ announceAnimated(item.position + 1) }, 200)
    }

    private fun bindSolarTerm(solarTerm: DailyInfo.SolarTerm?, showSeparator: Boolean) {
        val solarTermView = itemView.findViewById<LinearLayout>(R.id.adh_solarterm)
        if (solarTerm == null) {
            solarTermView.visibility = View.GONE
        } else {
            solarTermView.visibility = View.INVISIBLE
            val solarTermName = itemView.findViewById<TextView>(R.id.adh_solarterm_name)
            solarTermName.text = solarTerm.name
            solarTermView.setOnClickListener {
                launchIntent(solarTerm.intent, "Anniversary", solarTerm.name)
            }
            // With a moon beside it, the block is centred and the start margin of the name is set
            // to zero.
            if (showSeparator) {
                solarTermView.gravity = Gravity.CENTER
                solarTermView.findViewById<TextView>(R.id.adh_solarterm_name)
                val layoutParams = solarTermName.layoutParams as LinearLayout.LayoutParams
                layoutParams.marginStart = 0
                solarTermName.layoutParams = layoutParams
            }
            animateView(solarTermView, 30L, false, false)
        }
    }

    private fun bindMoon(moon: DailyInfo.Moon?, showSeparator: Boolean) {
        val moonView = itemView.findViewById<LinearLayout>(R.id.adh_moon)
        if (moon == null) {
            moonView.visibility = View.GONE
        } else {
            moonView.visibility = View.INVISIBLE
            itemView.findViewById<TextView>(R.id.adh_moon_name).text = moon.text
            itemView.findViewById<ImageView>(R.id.adh_moon_icon).setImageResource(moon.image)
            moonView.setOnClickListener {
                launchIntent(moon.intent, "Anniversary", moon.text)
            }
            // This mirrors the solar-term case, but here the start margin that is set to zero
            // belongs to the moon icon.
            if (showSeparator) {
                moonView.gravity = Gravity.CENTER
                val moonIcon = itemView.findViewById<ImageView>(R.id.adh_moon_icon)
                val layoutParams = moonIcon.layoutParams as LinearLayout.LayoutParams
                layoutParams.marginStart = 0
                moonIcon.layoutParams = layoutParams
            }
            animateView(moonView, 30L, false, false)
        }
    }

}
