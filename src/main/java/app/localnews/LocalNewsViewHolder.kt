/*
 * Renders a LocalNewsItem as news rows in two columns, with even indexes on the left and odd
 * indexes on the right. bind starts a background thread per call. That thread builds each row
 * view, then posts UI work to clear the columns, add the row and animate it. The holder remembers
 * its latest worker in populateThread, and every posted block compares the thread that posted it
 * against it first, so rows from a superseded bind are dropped. Genre icons are read from assets,
 * cut to a circle, and kept in a per-holder concurrent cache shared by all workers.
 */
package app.localnews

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
import android.location.Location
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.citycode.CityCodeExplorer
import app.list.BaseHolder
import app.list.ListItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.gripsupporter.gadget.localnews.LocalNewsGadget
import jp.co.welrirel.android.emopar.preference.SettingTopicsTopActivity
import kotlin.concurrent.thread

/**
 * @brief 地域のニュースの内容
 */
class LocalNewsViewHolder(
    val inflater: LayoutInflater,
    rootView: ViewGroup
) : BaseHolder(inflater, rootView, R.layout.widget_localnews) {

    /**
     * Keyed by the unreplaced asset name from LocalNewsGadget.sharedImageMap. The map is
     * concurrent because loadIcon runs on the worker threads.
     */
    private val iconCache = ConcurrentHashMap<String, Bitmap>()

    /** Worker started by the latest bind; rows from older workers are dropped. */
    @Volatile
    private var populateThread: Thread? = null

    /**
     * A non-LocalNewsItem is reported and nothing is drawn.
     */
    override fun bind(data: ListItem) {
        if (data is LocalNewsItem) {
            setAnimated(true)
            bindButtons()
            showLocalNews(data)

        } else {
            reportUnsupported(data, LocalNewsItem::class.java.simpleName)
        }
    }

    private fun bindButtons() {
        showDecorations(
            listOf(
                itemView.findViewById<ImageView>(R.id.shortcut1),
                itemView.findViewById<TextView>(R.id.shortcut_button2),
                itemView.findViewById<ImageButton>(R.id.menu_button)
            )
        )
    }

    /**
     * 地域のニュースを表示する
     * @param c: 地域のニュースデータ
     */
    private fun showLocalNews(c: LocalNewsItem) {
        // An empty item starts no worker and leaves populateThread as it was.
        if (c.items.isEmpty()) {
            return
        }
        // Assigning the new thread here makes every earlier worker fail the identity check in its
        // posted UI blocks.
        populateThread = thread {
            populate(c)
        }

    }

    private fun populate(c: LocalNewsItem) {
        val leftLinearLayout = itemView.findViewById<LinearLayout>(R.id.local_news_area_left_linear_layout)
        val rightLinearLayout = itemView.findViewById<LinearLayout>(R.id.local_news_area_right_linear_layout)
        val activity = itemView.context as FragmentActivity
        // The worker captures itself so that later UI callbacks can tell whether they still belong
        // to the latest bind.
        val worker = Thread.currentThread()
        activity.runOnUiThread {
            // Clearing runs on the UI thread and is skipped for stale workers, so a newer bind's
            // rows are not wiped.
            if (populateThread !== worker) return@runOnUiThread
            clearContainer(leftLinearLayout)
            clearContainer(rightLinearLayout)
        }

        // Each item's date field is passed to Date(long), so it is treated as epoch milliseconds
        // and formatted in the default locale.
        val sdf = SimpleDateFormat("yyyy\u5e74M\u6708d\u65e5", Locale.getDefault())
        // Gives 1 when there are three or more items and lastIndex otherwise. For example, 5 items
        // give lastIndex 4 and the result 1, while 2 items give 1 and 1 item gives 0. The index
        // equal to this value gets the final flag in animateView.
        val newsDataSize = if (c.items.lastIndex > 1) 1 else c.items.lastIndex
        c.items.indices.forEach {

            //位置情報を文字列で取得する
            val contentTextLayout = if (it % 2 == 0) leftLinearLayout else rightLinearLayout
            // Lists 1 to 4 try a city name looked up from coordinates. All other lists show the
            // prefecture name as stored.
            val areaFormatString = if (c.items[it].first in 1..4) {
                // The lookup is used only when both coordinates are non-zero. A point at latitude
                // 35.0 and longitude 0.0 falls back to pref, and so does a failed city lookup.
                var location = if (c.items[it].second.latitude != 0.0 && c.items[it].second.longitude != 0.0 ) {
                    val userLocation = Location("")
                    userLocation.latitude = c.items[it].second.latitude
                    userLocation.longitude = c.items[it].second.longitude
                    val areaCodeExplorer = CityCodeExplorer.getInstance(itemView.context)
                    val areaCode = areaCodeExplorer.lookupCity(userLocation)
                    areaCode?.cityName ?: c.items[it].second.pref
                } else {
                    c.items[it].second.pref
                }
                itemView.context.resources.getString(R.string.local_news_area_adapter_string, location)

            } else {
                itemView.context.resources.getString(R.string.local_news_area_adapter_string, c.items[it].second.pref)
            }

            //ジャンルに応じてアイコン画像と文字の色とテキストを変更する
            var icon: Bitmap? = loadIcon(LocalNewsGadget.sharedImageMap["その他"])
            // When class_type matches no branch, or is null, the row keeps the fallback icon,
            // colour 0 and the area text with no genre suffix.
            var color = 0
            var areaFormatString2 = areaFormatString
            when (c.items[it].second.class_type) {
                "イベント" -> {
                    icon = loadIcon(LocalNewsGadget.sharedImageMap["イベント"])
                    color = ContextCompat.getColor(itemView.context, R.color.local_news_set_icon_color_6a8a87);
                    areaFormatString2 = areaFormatString2 + ":" + itemView.context.resources.getString(R.string.local_news_adapter_genre_event)
                }

                "営業中", "開店", "閉店" -> {
                    icon = loadIcon(LocalNewsGadget.sharedImageMap["開店"])
                    color = ContextCompat.getColor(itemView.context, R.color.local_news_set_icon_color_704c4e);
                    areaFormatString2 = areaFormatString2 + ":" + itemView.context.resources.getString(R.string.local_news_adapter_genre_new_open)
                }

                "スポーツ" -> {
                    icon = loadIcon(LocalNewsGadget.sharedImageMap["スポーツ"])
                    color = ContextCompat.getColor(itemView.context, R.color.local_news_set_icon_color_73668b);
                    areaFormatString2 = areaFormatString2 + ":" + itemView.context.resources.getString(R.string.local_news_adapter_genre_sports)
                }

                "その他" -> {
                    icon = loadIcon(LocalNewsGadget.sharedImageMap["その他"])
                    color = ContextCompat.getColor(itemView.context, R.color.local_news_set_icon_color_7b897d);
                    areaFormatString2 = areaFormatString2 + ":" + itemView.context.resources.getString(R.string.local_news_adapter_genre_other)
                }
            }

            // Inflated with attachToRoot false on the worker thread. The view is only added to its
            // column later, inside the UI-thread block.
            val view = inflater.inflate(R.layout.widget_localnews_url, contentTextLayout, false)
            view.findViewById<TextView>(R.id.local_news_adapter_text_area).also {
                it.text = areaFormatString2
                it.setTextColor(color)
            }
            view.findViewById<TextView>(R.id.local_news_adapter_text_top_news).also { textView ->
                textView.text = c.items[it].second.title
            }
            view.findViewById<TextView>(R.id.local_news_adapter_text_date).also { textView ->
                textView.text = itemView.context.resources.getString(
                    R.string.local_news_adapter_date_string,
                    sdf.format(Date(c.items[it].second.date)),
                    c.items[it].second.site)
            }
            // The icon is set only when loadIcon returned a bitmap, which it does not when the map
            // has no entry. The oval background is tinted with the genre colour either way.
            view.findViewById<ImageView>(R.id.local_news_adapter_image_icon).also {
                if (icon != null) {
                    it.setImageBitmap(icon)
                }
            }
            view.findViewById<ImageView>(R.id.local_news_adapter_image_icon).also {
                val drawable = ShapeDrawable(OvalShape())
                drawable.paint.color = color
                drawable.paint.flags = Paint.ANTI_ALIAS_FLAG
                it.background = drawable
            }
            // The listener captures this row's index and opens the item's url with ACTION_VIEW
            // when tapped.
            view.setOnClickListener { _ ->
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(c.items[it].second.url))
                launchIntent(intent, "LocalNews", c.items[it].second.title!!)
            }
            // Each row is posted separately, so rows appear as they are built. Rows from a stale
            // worker are discarded here.
            activity.runOnUiThread {
                if (populateThread !== worker) return@runOnUiThread
                view.visibility = View.INVISIBLE
                contentTextLayout.addView(view)
                // The delay grows with the row's position inside its column. Index 0 gives
                // (0+0+1)*30 = 30, index 1 gives (0+1+1)*30 = 60, index 2 gives (1+0+1)*30 = 60,
                // and index 3 gives (1+1+1)*30 = 90. So side-by-side rows start close together.
                animateView(view, (it/2 + it%2+1)*30L, true,it == newsDataSize)
            }
        }

        // The menu is set up after all rows are queued, on the worker thread.
        setMenuListener(R.menu.menu_local_news) {
            when (it.itemId) {
                // Opens the topics settings screen with a fixed KEY_JUMP extra.
                R.id.menu_select_local_news_genre -> {
                    val activity = itemView.context as Activity
                    val intent = Intent(activity, SettingTopicsTopActivity::class.java)
                    intent.putExtra("KEY_JUMP", 2131887796)
                    val title = activity.getString(R.string.settings_select_your_topic)
                    launchIntent(intent, "LocalNewsMenu", title)
                    true
                }
                R.id.menu_select_user_pref -> {
                    // Lets the user pick the home prefecture through PrefectureDialogFragment,
                    // shown on the hosting activity's fragment manager.
                    val dialog = PrefectureDialogFragment.newInstance()
                    dialog.show(activity.supportFragmentManager, "TAG")
                    true
                }
                else -> false
            }
        }
    }


    /**
     * アイコンの角を丸くする
     * @param src 変更イメージ
     * @param roundPx 角の丸み
     * @param x 位置x
     * @param y 位置y
     * @return 変更後イメージ
     */
    private fun makeCircleBitmap(src: Bitmap, roundPx: Float, x: Float, y: Float):Bitmap{
        // The output has the same size as the source and starts fully transparent.
        val output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        canvas.drawARGB(0, 0, 0, 0)
        paint.color = 0xff424242.toInt()
        // The circle is centred at (roundPx + x, roundPx + y). loadIcon passes half the width and
        // zero offsets, so a 64×64 icon gets a circle of radius 32 centred at (32, 32).
        canvas.drawCircle(roundPx + x, roundPx + y, roundPx,paint)
        // SRC_IN keeps source pixels only where the circle was drawn, which cuts the icon to a
        // circle.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(src, 0F, 0F, paint)
        return output
    }

    /**
     * カテゴリー分類用のアイコンを読み込む。アイコンは内部キャッシュに保存される。すでにキャッシュされている場合キャッシュから読み込まれる
     * @param assetName イメージ名
     * @return アイコン
     */
    private fun loadIcon(assetName: String?): Bitmap? {
        // A null asset name, meaning the genre key is absent from the map, yields no icon.
        if(assetName == null) return null
        if(iconCache.containsKey(assetName)){
            return iconCache[assetName]
        }

        //丸アイコンの読み込み
        val input = itemView.resources.assets.open(
            assetName.replace(
                "fullscreen_local/",
                "localIcon/"
            )
        )
        val otherBitmap = BitmapFactory.decodeStream(input)
        input.close()

        // Decoded and rounded once per asset name. Later calls with the same name return the
        // cached bitmap.
        val bitmap = makeCircleBitmap(otherBitmap, otherBitmap.width/2F, 0F, 0F)
        iconCache[assetName] = bitmap
        return bitmap
    }
}
