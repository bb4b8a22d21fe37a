/*
 * Renders a NewsListItem as news cards split between two columns. Each card is built on a
 * background thread and attached on the UI thread. bind sets up the header views and calls
 * bindNews. bindNews clears both columns and inflates one card per record, with a category label,
 * a date and provider line, and a circular image. It then posts each card with a staggered
 * animation. A generation counter, shared between bindNews and the UI work it posts, drops cards
 * left over from an earlier bind. Images come from a downloaded thumbnail cropped to a circle, or
 * otherwise from a category asset icon that is masked and cached per holder.
 */
package app.news

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.background.ScaleDownBitmap
import app.db.ImageStore
import app.db.NewsQueries
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.gripsupporter.gadget.news.NewsSpeakGadget
import jp.co.welrirel.android.emopar.preference.SettingTopicsTopActivity
import jp.co.welrirel.android.emopar.preference.UserInterestsSettingActivity
import jp.co.welrirel.android.environment.db.contact.ContentsImage
import java.text.Format
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Locale
import kotlin.concurrent.thread
import app.list.BaseHolder
import app.list.ListItem

class NewsViewHolder(
    val inflater: LayoutInflater,
    rootView: ViewGroup
) : BaseHolder(inflater, rootView, R.layout.news_view) {

    /**
     * Raised on every bindNews call. Each posted card compares it against the value captured when
     * it was built and is discarded if they differ.
     */
    private var bindGeneration = 0

    private fun bindNews(item: NewsListItem) {
        // Incremented before the null check, so a bind with no news still invalidates cards still
        // pending from the previous bind.
        val generation = ++bindGeneration
        val items = item.newsItems ?: return
        thread {
            val column1 = itemView.findViewById<LinearLayout>(R.id.ll_column_1)
            val column2 = itemView.findViewById<LinearLayout>(R.id.ll_column_2)
            // Requires the item view's context to be an Activity; the cast throws otherwise.
            val activity = itemView.context as Activity
            // Posted before any card is posted, so the columns are cleared before this bind's
            // cards are added.
            activity.runOnUiThread {
                clearContainer(column1)
                clearContainer(column2)
            }
            val dateFormat: Format = SimpleDateFormat(
                "yyyy年M月d日 H時m分", Locale.getDefault()
            )
            // Index of the card that gets true as animateView's last argument. It is 1 for two or
            // more records, 0 for one record and -1 for none, so with no records no card matches.
            val maxDisplay = if (items.lastIndex > 1) 1
                else items.lastIndex
            for ((i, ni) in items.withIndex()) {
                // Cards alternate between the two columns
                val column = if (i % 2 == 0) column1 else column2
                // ni.category must be a key of both iconIds and titleIds; getValue and the cast throw
                // otherwise.
                val colorResId = TopicCategories.getIconIds().getValue(ni.category) as Int
                val color = ContextCompat.getColor(itemView.context, colorResId)

                val cardView = inflater.inflate(
                    R.layout.news_card, column, false).apply {
                        findViewById<TextView>(R.id.tv_news_category).run {
                            var label = itemView.context.resources
                                .getText(TopicCategories.getTitleIds()[ni.category] as Int).toString()
                            // An interest of 10000000 or more appends the favorite keyword. Any
                            // lower positive value appends the interest keyword. Zero or below
                            // leaves the bare category title.
                            if (ni.userInterest >= 10000000) {
                                val favorite = itemView.context.getString(R.string.user_favorite_keyword)
                                label = "$label$favorite"
                            } else if (ni.userInterest > 0) {
                                val news_interest = itemView.context.getString(R.string.user_interest_keyword)
                                label = "$label$news_interest"
                            }
                            text = label
                            setTextColor(color)
                        }
                        findViewById<TextView>(R.id.tv_news_title).apply {
                            text = ni.title
                        }
                        // The line reads as the formatted timestamp, two spaces, then the
                        // provider.
                        val artist_date_str = "${dateFormat.format(ni.timestamp)}" +
                                "  ${ni.provider}"
                        findViewById<TextView>(R.id.tv_news_provider).run {
                            text = artist_date_str
                        }
                        // Downloaded thumbnail first, the category's bundled icon otherwise
                        val bitmap = ImageStore.getImageFileNameByCategory(itemView.context,
                            ni.id, "news")?.let {  filename ->
                            loadThumbnail(ContentsImage.getBackgroundDirPath(itemView.context) + filename)
                        } ?: NewsSpeakGadget.categoryWallpapers[ni.category]?.let {
                                // The categoryWallpapers value must be a String, or the cast
                                // throws.
                                category -> loadAssetBitmap(category as String)
                        }
                        findViewById<ImageView>(R.id.iv_news_icon).apply {
                            setImageBitmap(bitmap)
                            background = ShapeDrawable(OvalShape()).apply {
                                paint.run {
                                    setColor(color)
                                    setFlags(Paint.ANTI_ALIAS_FLAG)
                                }
                            }
                        }
                        // A tap opens the record's link with its id as the news_id extra, then
                        // marks the record as read.
                        setOnClickListener {
                            val intent = Intent(
                                Intent.ACTION_VIEW, Uri.parse(ni.linkUrl)
                            ).apply {
                                putExtra("news_id", ni.id)
                            }
                            val title = ni.title
                            launchIntent(intent, "News", title)
                            NewsQueries.markNewsRead(itemView.context, ni.id)
                        }
                    }
                activity.runOnUiThread {
                    // A newer bind has started since this card was built, so the card is never
                    // attached.
                    if (generation != bindGeneration) return@runOnUiThread
                    // The card is attached invisible, and its appearance is left to animateView.
                    cardView.visibility = View.INVISIBLE
                    column.addView(cardView)
                    // Cards further down the columns start later
                    val delay = 30L * (i/2 + i%2 + 1)
                    animateView(cardView, delay, true, i == maxDisplay)
                }
            }
            // Set from the background thread after all cards are queued. Known menu items launch a
            // settings screen and return true; any other item returns false.
            setMenuListener(R.menu.news_menu) {
                val activity = itemView.context as Activity
                when (it.itemId) {
                    R.id.menu_set_news_user_interest -> {
                        val intent = Intent(activity, UserInterestsSettingActivity::class.java)
                        val label = activity.getString(
                            R.string.mainviewpopupmenu_interest)
                        launchIntent(intent, "NewsMenu", label)
                        true
                    }
                    R.id.menu_set_topics -> {
                        val intent = Intent(activity, SettingTopicsTopActivity::class.java).apply {
                            // The extra carries the string resource id as an Int, not the text.
                            putExtra("KEY_JUMP",
                                R.string.string_setting_go_news_genre)
                        }
                        val label = activity.getString(R.string.set_topic_title)
                        launchIntent(intent, "NewsMenu", label)
                        true
                    }
                    else -> false
                }
            }
        }
    }

    /**
     * Holds masked asset icons keyed by the name passed in, shared by every bind of this holder.
     * Thumbnails are not cached. The map is synchronized because bind threads may use it
     * concurrently.
     */
    private val bitmapCache = Collections.synchronizedMap(mutableMapOf<String, Bitmap>())

    private fun loadAssetBitmap(resName: String): Bitmap? {
        if (bitmapCache.containsKey(resName)) {
            return bitmapCache[resName]
        }
        // A name under fullscreen_news/ is read from newsIcon/ instead; any other name is opened
        // as given, and open throws if the asset is missing.
        val assetName = resName.replace("fullscreen_news/", "newsIcon/")
        val input = itemView.resources.assets.open(assetName)
        val original = BitmapFactory.decodeStream(input)
        input.close()

        // The radius is half the width with the box at the origin. For a 100×120 icon, the circle
        // centred at (50,50) keeps the top 100×100 and leaves the rest transparent.
        val cx = original.width / 2.0f
        val masked = makeCircleBitmap(original, cx, 0f, 0f)
        bitmapCache[resName] = masked
        return masked
    }

    // Keeps only the part of src inside the circle of radius r whose bounding box starts at (arx, ary)
    private fun makeCircleBitmap(src: Bitmap, r: Float, arx: Float, ary: Float): Bitmap {
        // The output keeps src's full size; pixels outside the circle stay transparent.
        val output = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        canvas.drawARGB(0, 0, 0, 0)
        paint.color = 0xff424242.toInt()

        canvas.drawCircle(arx + r, ary + r, r, paint)
        // SRC_IN keeps src pixels only where the circle was drawn; the circle's gray only supplies
        // coverage and never shows.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(src, 0f, 0f, paint)
        return output
    }

    private fun loadThumbnail(filePath: String): Bitmap? {

        // Passes 162 for both dimensions. A failed decode returns null, and the card falls back to
        // the category icon.
        val src = ScaleDownBitmap.decodeFromFile(
            filePath, 162,
            162
        ) ?: return null
        val r: Float
        val arx: Float
        val ary: Float
        // The circle spans the shorter side and is centred along the longer. For 200×300: r=100,
        // arx=0, ary=50, centre (100,150).
        if (src.height > src.width) {
            r = src.width / 2.0f
            arx = 0f
            ary = (src.height - src.width) / 2.0f
        } else {
            r = src.height / 2.0f
            arx = (src.width - src.height) / 2.0f
            ary = 0f
        }
        return makeCircleBitmap(src, r, arx, ary)
    }

    private fun setupViews() {
        // These three header views are passed to showDecorations.
        listOf<View>(
            itemView.findViewById<ImageView>(R.id.top_icon),
            itemView.findViewById<TextView>(R.id.mid_icon),
            itemView.findViewById<ImageButton>(R.id.info_button)
        ).run(this::showDecorations)
    }

    /**
     * Turns off holder animation and sets up the header before binding the cards. Any other
     * ListItem is reported under the expected class name.
     */
    override fun bind(data: ListItem) {
        if (data is NewsListItem) {
            setAnimated(false)
            setupViews()
            bindNews(data)
        } else {
            reportUnsupported(data, NewsListItem::class.java.simpleName)
        }
    }
}
