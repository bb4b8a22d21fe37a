/*
 * Renders a GourmetDeckItem into the gourmet deck card. bind resets the card and fills the
 * recommend and popular sections, and it adds the local section only outside the daily area. Row
 * views are inflated on a background thread, while clearing containers and adding rows are posted
 * to the UI thread; revealView adds each row invisible and hands it to animateView with a value
 * that grows by 30 per position. Section labels and the local "more" link are animated directly
 * from the binding thread. Recommend rows get lunch and dinner prices parsed from a single price
 * string by buildPriceText.
 */
package app.deck2

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.citycode.DailyAreaExplorer
import app.list.BaseHolder
import app.list.ListItem
import app.util.DebugLog
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.environment.db.contact.GourmetData
import jp.co.welrirel.android.environment.db.contact.GourmetLocalData
import jp.co.welrirel.android.systemwrapper.SystemPropertyReader
import kotlin.concurrent.thread

class GourmetHolder(inflater: LayoutInflater, rootView: ViewGroup) : BaseHolder(
    inflater, rootView, R.layout.deck_gourmet
) {
    private val inflater: LayoutInflater
    /**
     * Attaches the row on the UI thread, invisible at first, and passes animateView 30 × (index +
     * 1): index 0 gives 30 and index 2 gives 90. withFade and lastOne are forwarded unchanged.
     */
    private fun revealView(
        parentView: LinearLayout,
        withFade: Boolean,
        index: Int,
        view: View,
        lastOne: Boolean
    ) {
        (itemView.context as Activity).runOnUiThread {
            view.visibility = View.INVISIBLE
            parentView.addView(view)

            animateView(view, 30L * (index + 1), withFade, lastOne)
        }
    }

    /**
     * Formats with the default locale's grouping, so "12000" becomes "12,000" where comma grouping
     * applies. An empty or non-numeric string, or one beyond Int range, is logged and yields an
     * empty string.
     */
    private fun formatNumber(s: String): String {
        try {
            return String.format("%,d", s.toInt())
        } catch (e: Exception) {
            DebugLog.d("DeckGourmetHolder", e.message)
            return ""
        }
    }

    /**
     * Finds tagText followed either by two digit runs joined by a full-width tilde and ending in
     * 円, or by the out-of-hours marker in group 3. Either digit run may be empty because [0-9]*
     * allows zero digits. An empty result tells the caller to keep that price row hidden.
     */
    private fun buildPriceText(priceText: String, tagText: String): SpannableStringBuilder {
        val result = SpannableStringBuilder()
        val tagPrice = "$tagText(?:([0-9]*)～([0-9]*)円|(営業時間外))"
        val match = Regex(tagPrice).find(priceText)
        if (match == null || match.groupValues.size != 4) {
            return result
        }

        // Groups that took no part in the match are empty strings, so a non-empty group 3 means
        // the marker branch matched, and the marker is shown as is.
        if (match.groupValues[3].isNotEmpty()) {
            result.append(match.groupValues[3])
        } else {
            val leftNumber: String = formatNumber(match.groupValues[1])
            val rightNumber = formatNumber(match.groupValues[2])
            if (leftNumber.isEmpty() && rightNumber.isEmpty()) {
                return result
            }

            var font: Typeface
            try {
                // Falls back to the default typeface when the font file cannot be loaded.
                font = Typeface.createFromFile("system/fonts/Roboto-Light.ttf")
            } catch (e: java.lang.Exception) {
                font = Typeface.DEFAULT
            }
            // Example: "ランチ1000～2000円" with tag "ランチ" gives "1,000~2,000円", where the ASCII tilde
            // carries a PriceSpan with the chosen font. "ランチ～2000円" gives "~2,000円".
            result.append(leftNumber)
            val position = result.length
            result.append("~")
            result.setSpan(PriceSpan("", font), position, position + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            result.append("${rightNumber}円")
        }

        return result
    }

    /**
     * The row is inflated without attaching; parent only supplies layout params, and revealView
     * adds the row later on the UI thread.
     */
    private fun inflateLocalView(parent: LinearLayout, data: GourmetLocalData): View {
        val view = inflater.inflate(R.layout.deck_gourmet_local_row, parent, false)

        val nameText = view.findViewById<TextView>(R.id.local_name)
        val genreText = view.findViewById<TextView>(R.id.local_detail)
        val accessText = view.findViewById<TextView>(R.id.local_provider)

        val url: String? = data.url

        nameText.text = data.name

        // The detail line falls back to the area, and the provider line falls back to empty text.
        if (data.detail != null) genreText.text = data.detail
        else genreText.text = data.area

        if (data.provider != null) accessText.text = data.provider
        else accessText.text = ""

        // Rows without a url get no click listener. A tap opens the url with ACTION_VIEW through
        // launchIntent, tagged with this section's label and the item name.
        url?.let {
            view.setOnClickListener {

                // open the link
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                launchIntent(intent, "Gourmet_Local", data.name!!)
            }
        }

        return view
    }
    private fun inflatePopularView(parent: LinearLayout, data: GourmetData): View {
        val view = inflater.inflate(R.layout.deck_gourmet_popular_row, parent, false)

        val genreText = view.findViewById<TextView>(R.id.genre)
        val nameText = view.findViewById<TextView>(R.id.name)
        val accessText = view.findViewById<TextView>(R.id.access)
        val freeText = view.findViewById<TextView>(R.id.free)
        val reviewText = view.findViewById<TextView>(R.id.review)

        val url: String? = data.url

        genreText.text = data.genre
        nameText.text = data.name
        accessText.text = data.access
        freeText.text = data.provider
        reviewText.text = String.format(itemView.resources.getString(R.string.gourmet_star_num), data.reviewNum)

        url?.let {
            view.setOnClickListener {
                // open the link
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                launchIntent(intent, "Gourmet_Popular", data.name!!)
            }
        }

        // When the system font property equals this value, line height is fixed at 20 dp: a
        // multiplier of 0 removes the font's own height and leaves only the added spacing.
        if ("NotoSansCJK".equals(SystemPropertyReader.getString("persist.sys.jp.co.sharp.dfont"))) {
            nameText.setLineSpacing(dpToPx(20), 0.0f)
        }

        return view
    }

    private fun inflateRecommendView(parent: LinearLayout, data: GourmetData): View {
        val view: View = inflater.inflate(R.layout.deck_gourmet_recommend_row, parent, false)

        val nameText: TextView = view.findViewById<TextView>(R.id.name)
        val accessText = view.findViewById<TextView>(R.id.access)
        val freeText = view.findViewById<TextView>(R.id.free)
        val lunchText = view.findViewById<TextView>(R.id.lunch)
        val dinnerText = view.findViewById<TextView>(R.id.dinner)

        val url: String? = data.url

        nameText.text = data.name
        accessText.text = data.access
        freeText.text = data.provider

        val price = data.price
        // Lunch and dinner are both parsed from the same price string. Each row is made visible
        // only when its parse yields text; otherwise it keeps the visibility from its layout.
        price?.let {
            val lunchStr: SpannableStringBuilder = buildPriceText(price, "ランチ")
            if (lunchStr.isNotEmpty()) {
                lunchText.text = lunchStr
                lunchText.visibility = View.VISIBLE
            }

            val dinnerStr: SpannableStringBuilder = buildPriceText(price, "ディナー")
            if (dinnerStr.isNotEmpty()) {
                dinnerText.text = dinnerStr
                dinnerText.visibility = View.VISIBLE
            }
        }

        url?.let {
            view.setOnClickListener {
                // open the link
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                launchIntent(intent, "Gourmet_Recommend", data.name!!)
            }
        }

        if ("NotoSansCJK".equals(SystemPropertyReader.getString("persist.sys.jp.co.sharp.dfont"))) {
            nameText.setLineSpacing(dpToPx(20), 0.0f)
        }

        return view
    }

    /**
     * The section container is animated at once. Rows use ++index, so the first local row gets
     * index 1 (value 60 in revealView), one step after the first rows of the other sections.
     */
    private fun bindLocalSection(localGourmetItems: List<GourmetLocalData>) {
        val localGourmets = itemView.findViewById<RelativeLayout>(R.id.local_gourmets)

        animateView(localGourmets, 30L, false, false)

        thread {
            // The clear is posted before any row is posted, so it runs first in the UI thread's
            // queue.
            val localGourmetList = itemView.findViewById<LinearLayout>(R.id.local_gourmet_list)
            (itemView.context as Activity).runOnUiThread { clearContainer(localGourmetList) }

            var index = 0
            localGourmetItems.forEach {
                // travel through the list of Deck items and add to the layout

                val itemView = inflateLocalView(localGourmetList, it)
                this@GourmetHolder.revealView(localGourmetList, false, ++index, itemView, false)
            }
        }

        // See more local Gourmet spot
        if (localGourmetItems.size > 1) {
            // The more link is wired only with at least two local items, and it takes its url from
            // the first item. Its animation value is size × 30 + 60: with 3 items that is 150,
            // after the last row's 120, and it is the only call here flagged as last.
            val detailUrl: String? = localGourmetItems[0].detailUrl
            detailUrl?.let {
                val textView = itemView.findViewById<TextView>(R.id.local_gourmets_more)
                textView.setOnClickListener {

                    // open the link of MoreLocalGourmet
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(detailUrl))
                    launchIntent(intent, "Gourmet_Local_More", itemView.context.getString(R.string.gourmet_planner_local_gourmet))
                }

                animateView(textView, localGourmetItems.size * 30L + 60L, false, true)
            }
        }
    }

    /**
     * The recommend dot and the more link are hidden on every bind, and nothing in this class
     * shows them again.
     */
    private fun hideSections() {
        val viewsToHide: MutableList<View> = mutableListOf(
            itemView.findViewById<ImageView>(R.id.recommend_dot),
            itemView.findViewById<TextView>(R.id.recommend_more)
        )

        viewsToHide.forEach { it.visibility = View.GONE }
    }

    /**
     * The view with id label_popular carries the recommend heading, while label_recommend is tied
     * to the popular list; an empty list hides its label.
     */
    private fun bindSections(recommendList: List<GourmetData>, popularList: List<GourmetData>) {
        val popularText = itemView.findViewById<TextView>(R.id.label_popular)
        val recommendItemCount = recommendList.size
        if (recommendItemCount > 0) {
            val repreGenre = recommendList[0].genre
            // The count suffix appears only from three items on: 5 items give the head text, the
            // first item's genre, " 5" and the list-number string, while 1 or 2 items give no
            // count.
            val moreStr = when (recommendItemCount) {
                1, 2 -> ""
                else -> " ${recommendItemCount}${itemView.context.getString(R.string.gourmet_list_number)}"
            }
            popularText.text = itemView.context.getString(R.string.gourmet_list_recommend_head) + repreGenre + moreStr // おすすめ。
            animateView(popularText, 30L, false, false)
        } else popularText.visibility = View.GONE


        val popularItemCount = popularList.size
        if (popularItemCount > 0) {
            val popularText = itemView.findViewById<TextView>(R.id.label_recommend)
            animateView(popularText, 30L, false, false)
        } else {
            itemView.findViewById<TextView>(R.id.label_recommend).visibility = View.GONE
        }

        thread {
            val recommendContainer = itemView.findViewById<LinearLayout>(R.id.recommend_list)
            val popularContainer = itemView.findViewById<LinearLayout>(R.id.popular_list)
            (itemView.context as Activity).runOnUiThread {
                clearContainer(recommendContainer)
                clearContainer(popularContainer)
            }

            var index = 0
            recommendList.forEach {
                val itemView: View = inflateRecommendView(recommendContainer, it)
                // index++ passes the old value, and the last argument then reads the incremented
                // index, so index - 1 is this row's position and only the final row is flagged as
                // last. The first row gets 0, which becomes 30 in revealView.
                this@GourmetHolder.revealView(recommendContainer, true, index++, itemView, recommendList.lastIndex == index - 1)
            }

            index = 0
            popularList.forEach {
                // travel through the list of Deck items and add to the layout
                val itemView: View = inflatePopularView(popularContainer, it)
                this@GourmetHolder.revealView(popularContainer, true, index++, itemView, popularList.lastIndex == index - 1)
            }
        }
    }

    /**
     * Any other item type is reported instead of bound. Every bind turns off the animated flag and
     * hides the fixed views before the sections are filled.
     */
    override fun bind(listItem: ListItem) {
        if (listItem is GourmetDeckItem) {
            val deckItem = listItem
            setAnimated(false)

            hideSections()

            if (DailyAreaExplorer.getInstance().checkCurrentLocation(itemView.context)) {
                this.bindSections(deckItem.getRecommendItems(), deckItem.getPopularItems())
            } else {
                bindSections(deckItem.getRecommendItems(), deckItem.getPopularItems())
                // The local section is bound only outside the daily area and only when local items
                // exist.
                if(deckItem.getLocalItems().isNotEmpty()) {
                    bindLocalSection(deckItem.getLocalItems())
                }
            }
        } else {
            val deckClass: String = GourmetDeckItem::class.java.simpleName
            reportUnsupported(listItem, deckClass)
        }
    }

    init {
        this.inflater = inflater
    }
}
