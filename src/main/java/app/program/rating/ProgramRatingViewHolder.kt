/*
 * Binds a ProgramRatingItem into a list row: it shows the update month and day beside a graph,
 * then spreads the rating entries round-robin across five column containers. Entry views are
 * inflated and filled on a background thread and attached on the UI thread. bindGeneration tags
 * each bind, so UI work queued by an older bind is dropped once the holder is rebound. Any other
 * item type is passed to reportUnsupported.
 */
package app.program.rating

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.list.BaseHolder
import app.list.ListItem
import java.util.Calendar
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.systemwrapper.SystemPropertyReader
import kotlin.concurrent.thread

class ProgramRatingViewHolder(
    val inflater: LayoutInflater,
    rootView: ViewGroup
) : BaseHolder(inflater, rootView, R.layout.view_program_rating) {

    /**
     * Incremented by each bindRatings call; UI blocks compare their captured copy against it to
     * skip work from a superseded bind.
     */
    private var bindGeneration = 0

    override fun bind(data: ListItem) {
        when (data) {
            is ProgramRatingItem -> {
                setAnimated(true)
                bindDate(data.date)
                bindRatings(data.ratings)
            }
            else -> reportUnsupported(data, ProgramRatingItem::class.java.simpleName)
        }
    }

    private fun bindDate(date: Long) {
        val graph = itemView.findViewById<ImageView>(R.id.rating_graph)
        val text = itemView.findViewById<TextView>(R.id.rating_date)
        
        // A date of zero or less leaves whatever text the view already holds.
        if (date > 0) {
            val cal = Calendar.getInstance().apply { timeInMillis = date }
            // Calendar months are zero-based, hence the +1: a March timestamp gives MONTH 2 and is
            // shown as 3.
            text.text = itemView.context.getString(R.string.general_updated, cal[Calendar.MONTH] + 1, cal[Calendar.DAY_OF_MONTH])
        }
        
        showDecorations(listOf(graph, text))
    }
    
    private fun bindRatings(ratings: List<ProgramRatingItem.RatingEntry>) {
        // Pre-incremented, so each bind gets a new value; a later bind makes every pending UI
        // block of this one return early.
        val generation = ++bindGeneration
        thread {
            val rating1: LinearLayout = itemView.findViewById(R.id.rating_1)
            val rating2: LinearLayout = itemView.findViewById(R.id.rating_2)
            val rating3: LinearLayout = itemView.findViewById(R.id.rating_3)
            val rating4: LinearLayout = itemView.findViewById(R.id.rating_4)
            val rating5: LinearLayout = itemView.findViewById(R.id.rating_5)
            
            val activity = itemView.context as Activity
            // runOnUiThread called from a background thread queues blocks in order, so this clear
            // runs before any addView queued below.
            activity.runOnUiThread {
                if (generation != bindGeneration) return@runOnUiThread
                clearContainer(rating1)
                clearContainer(rating2)
                clearContainer(rating3)
                clearContainer(rating4)
                clearContainer(rating5)
            }
            
            // Entry i goes to container i % 5: with 7 entries, indexes 0 and 5 land in rating_1, 1
            // and 6 in rating_2, and 2, 3 and 4 in rating_3 to rating_5.
            ratings.forEachIndexed { index, item ->
                var view: View? = null
                when (index % 5) {
                    0 -> {
                        // With attachToRoot false the parent only supplies layout params; the view
                        // is added later on the UI thread.
                        view = inflater.inflate(R.layout.view_program_rating_item, rating1, false)
                    }
                    1 -> {
                        view = inflater.inflate(R.layout.view_program_rating_item, rating2, false)
                    }
                    2 -> {
                        view = inflater.inflate(R.layout.view_program_rating_item, rating3, false)
                    }
                    3 -> {
                        view = inflater.inflate(R.layout.view_program_rating_item, rating4, false)
                    }
                    4 -> {
                        view = inflater.inflate(R.layout.view_program_rating_item, rating5, false)
                    }
                }
                
                if (view == null) return@forEachIndexed
                
                // The first three entries show the top image and draw their score in white.
                if (index < 3) {
                    val image = view.findViewById<ImageView>(R.id.rating_top)
                    image.visibility = View.VISIBLE
                    val colorView = view.findViewById<TextView>(R.id.rating_score)
                    colorView.setTextColor(Color.WHITE)
                }
                
                val scoreView = view.findViewById<TextView>(R.id.rating_score)
                scoreView.text = item.score.toString()
                
                view.findViewById<TextView>(R.id.rating_program_title).text = item.title
                
                val subtitleView = view.findViewById<TextView>(R.id.rating_subtitle)
                subtitleView.text = item.subtitle
                
                // Concatenates the average label, average, counts label and total, with no
                // separators added here.
                val averageString = itemView.context.getString(R.string.program_rating_average)
                        .plus(item.average)
                        .plus(itemView.context.getString(R.string.program_rating_counts))
                        .plus(item.total)
                
                val averageView = view.findViewById<TextView>(R.id.rating_average)
                averageView.text = averageString
                
                // Only when this system property matches, the line-spacing multiplier becomes 0.8
                // (keeping the current extra spacing), and the subtitle and average each lose 3 px
                // of bottom margin.
                if ("MNTP-Tazugane" == SystemPropertyReader.getString("shfont.setting.current")) {
                    val fixValue = 0.8F
                    val fixSpace = 3
    
                    // Adjust line height
                    subtitleView.setLineSpacing(subtitleView.lineSpacingExtra, fixValue)
                    val params = subtitleView.layoutParams as ViewGroup.MarginLayoutParams
                    params.bottomMargin -= fixSpace;
                    subtitleView.layoutParams = params
    
                    val params2 = averageView.layoutParams as ViewGroup.MarginLayoutParams
                    params2.bottomMargin -= fixSpace;
                    averageView.layoutParams = params2
                }
                
                view.findViewById<TextView>(R.id.rating_comment).text = item.comment
                
                view.setOnClickListener {
                    launchIntent(
                        Intent(Intent.ACTION_VIEW, Uri.parse(item.url)),
                        "ProgramRating",
                        item.subtitle
                    )
                }
                
                activity.runOnUiThread {
                    // Checked per entry, so entries from a stale bind never join the containers.
                    if (generation != bindGeneration) return@runOnUiThread
                    // The view is added invisible; animateView receives (index + 1) * 30, e.g. 150
                    // for index 4, and a last flag that is true only for the first entry.
                    view.visibility = View.INVISIBLE
                    view.let { v ->
                        when (index % 5) {
                            0 -> rating1.addView(v)
                            1 -> rating2.addView(v)
                            2 -> rating3.addView(v)
                            3 -> rating4.addView(v)
                            4 -> rating5.addView(v)
                        }
                    }
                    animateView(view, (index + 1) * 30L, true, index == 0)
                }
            }
        }
    }
}
