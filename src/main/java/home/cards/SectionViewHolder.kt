/*
 * Renders a section of home summary cards. bind accepts a HomeSummaryData, and showCards inflates
 * one view per card on a new background thread, then hands the finished views to the UI thread.
 * bindGeneration rises with each showCards call, and both UI-thread steps compare it with the
 * value captured at the start. A load from an earlier bind therefore neither clears the container
 * nor adds its views once a newer bind has begun. Views are added invisible and animated in with
 * growing delays, the settings entry last.
 */
package home.cards

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.list.BaseHolder
import app.list.ListItem
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.preference.SettingDataActivity2
import kotlin.concurrent.thread

class SectionViewHolder(
    val inflater: LayoutInflater,
    rootView: ViewGroup
) : BaseHolder(inflater, rootView, R.layout.view_home_card_section) {

    /**
     * Incremented per showCards call; each load captures its own value as generation.
     */
    private var bindGeneration = 0

    private fun showCards(cards: List<HomeSummaryData.CardItem>) {
        val generation = ++bindGeneration
        // Task to inflate the cards on a background thread, then add them on the UI thread
        class CardLoadTask : () -> Unit {
            override fun invoke() {
                populateCards()
            }

            /**
             * Runs on the background thread: the container clear is posted first, then every card
             * is inflated against contentRoot without attaching, and the finished list is posted
             * to be added.
             */
            fun populateCards() {
                val context = itemView.context as Activity
                val contentRoot = itemView.findViewById<LinearLayout>(R.id.layout_card_list)
                val contentViewList: MutableList<View> = ArrayList()

                // Empties the container before the new views arrive; skipped if a newer bind has
                // already started.
                context.runOnUiThread { if (generation == bindGeneration) addContentView(contentRoot) }

                for (card in cards) {
                    val cardView = inflater.inflate(card.iconRes, contentRoot, false)
                    val title = cardView.findViewById<TextView>(R.id.textViewTitle)
                    title.setText(card.title)
                    val contents = cardView.findViewById<TextView>(R.id.textViewContent)
                    contents.setText(card.subtitle)
                    // Distance cards fill a second text view with detail and show the third only
                    // when distance is at least 0.1, so 1.3 is shown and 0.0 sets it GONE; a
                    // layout without that view is left alone.
                    if (card is HomeSummaryData.DistanceCardItem) {
                        val distanceCard = card
                        val tv = cardView.findViewById<TextView>(R.id.textViewContent2)
                        tv.setText(distanceCard.detail)
                        if (distanceCard.distance >= 0.1) {
                            val distTV = cardView.findViewById<TextView>(R.id.textViewContent3)
                            if (distTV != null) {
                                val frm = distTV.context.getString(R.string.distance_from_home_value_km)
                                val km = String.format(frm, distanceCard.distance)
                                distTV.setText(km)
                                distTV.setVisibility(View.VISIBLE)
                            }
                        } else {
                            val distTV = cardView.findViewById<TextView>(R.id.textViewContent3)
                            if (distTV != null) {
                                distTV.setVisibility(View.GONE)
                            }
                        }
                    }
                    if (card.intent != null) {
                        cardView.setOnClickListener { v -> onCardClicked(card, v) }
                    }
                    // selected marks a section's last card; the cast holds because the view was
                    // inflated against the LinearLayout container.
                    if (card.selected) {
                        cardView.setBackgroundResource(R.drawable.border)
                        val lp = cardView.getLayoutParams() as LinearLayout.LayoutParams
                        lp.bottomMargin = dpToPx(6).toInt()
                    }
                    contentViewList.add(cardView)
                }

                context.runOnUiThread {
                    if (generation != bindGeneration) return@runOnUiThread
                    animateItemsIn(contentRoot, contentViewList)
                }
            }

            private fun addContentView(contentRoot: LinearLayout) {
                clearContainer(contentRoot)
            }

            private fun onCardClicked(card: HomeSummaryData.CardItem, v: View) {
                val intent = card.intent
                val title = card.title
                // Passes the card's intent with the label "memory" and the title, or an empty
                // string when the title is null.
                launchIntent(intent, "memory", if ((title != null)) title else "")
            }

            private fun animateItemsIn(contentRoot: LinearLayout, contentViewList: List<View>) {
                itemView.findViewById<TextView>(R.id.menu_settings)
                    .setOnClickListener { v -> openSettings(v) }
                // Delays grow by 30 ms per view: three cards get 30, 60 and 90 ms, and the
                // settings entry 120 ms.
                var delay = 0
                for (child in contentViewList) {
                    child.setVisibility(View.INVISIBLE)
                    contentRoot.addView(child)
                    delay++
                    animateView(child, delay * 30L, false, false)
                }
                animateView(itemView.findViewById<TextView>(R.id.menu_settings), ++delay * 30L, false, true)
            }

            private fun openSettings(view: View?) {
                val context = itemView.context
                val intent = Intent(context, SettingDataActivity2::class.java)
                context.startActivity(intent)
            }
        }
        // Starts a new thread on every call; earlier threads are not stopped, and their results
        // are dropped by the generation check.
        thread(block = CardLoadTask())
    }

    private fun bindIcons() {
        showDecorations(
            listOf<View>(
                itemView.findViewById<ImageView>(R.id.imageViewSettings),
                itemView.findViewById<TextView>(R.id.textViewHeader)
            )
        )
    }

    /**
     * Any other item type goes to reportUnsupported with the expected class name, and no cards are
     * loaded.
     */
    override fun bind(data: ListItem) {
        if (data is HomeSummaryData) {
            setAnimated(false)
            bindIcons()
            showCards(data.cards)
        } else {
            val s = HomeSummaryData::class.java.getSimpleName()
            reportUnsupported(data, s)
        }
    }
}
