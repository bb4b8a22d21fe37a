/*
 * Shows the TV recommendation card: bind checks that the item is a TvRecommendListLoader, turns on
 * animation, reveals the header views and then fills the list container from the loader's items.
 * Rows are inflated on a background thread and each is posted to the UI thread, where it is added
 * hidden and animated with a staggered delay. A generation counter lets rows from an earlier bind
 * be dropped once a newer bind starts. Tapping a row records a read time and launches the gadget
 * intent, and the overflow menu opens interest settings.
 */
package tvrecommend.ui

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import app.tv.ProgramStore
import app.list.BaseHolder
import app.list.ListItem
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.gripsupporter.gadget.tvrecommend.TvRecommendGadget
import jp.co.welrirel.android.emopar.preference.UserInterestsSettingActivity
import kotlin.concurrent.thread
import tvrecommend.ui.TvRecommendListLoader.TvRecommendItem

/**
 * TVお薦めViewHolder
 */
class TvRecommendMenuViewHolder(
    val inflater: LayoutInflater,
    rootView: ViewGroup
) :
    BaseHolder(inflater, rootView, R.layout.contents) {

    /**
     * Incremented by each bindItems call; posted rows compare their captured value with it to
     * detect a newer bind.
     */
    private var bindGeneration = 0

    override fun bind(data: ListItem) {
        if (data is TvRecommendListLoader) {
            setAnimated(true)
            prepareViews()
            bindItems(data.items)
        } else {
            val expectedType: String = TvRecommendListLoader::class.java.simpleName
            // Any other ListItem type is passed to reportUnsupported with the expected class's
            // simple name.
            reportUnsupported(data, expectedType)
        }
    }

    /**
     * TVお薦めの内容をレイアウトに追加して表示を有効にする。
     *
     * @param items TV番組情報
     */
    private fun bindItems(items: MutableList<TvRecommendItem>) {
        val generation = ++bindGeneration
        thread {
            val iconTypeIsMultiple = true

            val container = itemView.findViewById<LinearLayout>(R.id.list)
            val context = itemView.context as Activity
            // runOnUiThread posts from this worker thread in call order, so the clear runs before
            // any row of this bind is added.
            context.runOnUiThread { clearContainer(container) }

            var index = 0
            for (item in items) {
                val itemIndex = index
                // レイアウトを準備する
                val itemView = inflater.inflate(R.layout.item_tvrecommend, container, false)
                val priorityView = itemView.findViewById<TextView>(R.id.priority)
                if (TextUtils.isEmpty(item.badge)) {
                    priorityView.visibility = View.GONE
                } else {
                    priorityView.text = item.badge
                }
                // カテゴリ名
                val categoryView = itemView.findViewById<TextView>(R.id.category)
                categoryView.text = item.category
                // 番組名
                val titleView = itemView.findViewById<TextView>(R.id.title)
                titleView.text = item.title
                // チャンネル
                val stationView = itemView.findViewById<TextView>(R.id.station)
                val text = item.station + " " + item.time
                stationView.text = text
                // Stamps the program as read with the current time, which the loader's
                // readTimestamp filter skips on a later load, then opens the gadget with the title
                // and ktCode.
                itemView.setOnClickListener {
                    ProgramStore.updateReadTimestamp(
                        this@TvRecommendMenuViewHolder.itemView.context,
                        item.id,
                        System.currentTimeMillis()
                    )
                    val intent = TvRecommendGadget.createIntent(item.title, item.ktCode)
                    launchIntent(intent, "TvRecommend", item.title)
                }
                // レイアウトに追加する
                val runnable = Runnable {
                    // Skips adding when a newer bind has started, so rows from an old list cannot
                    // mix into the new one.
                    if (generation != bindGeneration) return@Runnable
                    itemView.visibility = View.INVISIBLE
                    container.addView(itemView)
                    val indexDelayMS = 30
                    val firstItem = itemIndex == 0
                    // The delay is (index + 1) * 30 ms, giving 30 ms for the first row and 90 ms
                    // for the third; the first row is also flagged.
                    animateView(
                        itemView,
                        ((itemIndex + 1) * indexDelayMS).toLong(),
                        iconTypeIsMultiple,
                        firstItem
                    )
                }
                context.runOnUiThread(runnable)
                index++
            }
            // The menu listener handles only modify_interests, returning true after launching
            // interest settings; any other id returns false.
            setMenuListener(
                R.menu.tv_recommend_menu,
                PopupMenu.OnMenuItemClickListener { item ->
                    when (item.itemId) {
                        R.id.modify_interests -> {
                            // 興味設定の変更を表示する。
                            val context = itemView.context as Activity
                            val intent =
                                Intent(
                                    context,
                                    UserInterestsSettingActivity::class.java
                                )
                            launchIntent(
                                intent,
                                "TvRecommendMenu",
                                context.getString(R.string.pref_tv_favorites_title)
                            )

                            return@OnMenuItemClickListener true
                        }
                    }
                    false
                })
        }
    }

    /**
     * Viewを初期化して利用可能にする。
     */
    private fun prepareViews() {
        // Passes the assign_handler image, the title text and the menu_button to showDecorations.
        showDecorations(
            listOf(
                itemView.findViewById<ImageView>(R.id.assign_handler),
                itemView.findViewById<TextView>(R.id.title),
                itemView.findViewById<ImageButton>(R.id.menu_button)
            )
        )
    }
}
