package app.program.rating

import android.content.Context
import app.list.ListItem
import epg.schedule.FeedItem
import epg.schedule.FeedLoader

/**
 * The deck's program rating card: the newest day of the rating feed (FeedLoader), in rank order.
 * The feed holds no average, count or comment, so those stay empty.
 */
class ProgramRatingItem(context: Context) : ListItem(context) {
    class RatingEntry(
        val score: Int,
        val title: String?,
        val subtitle: String?,
        val average: String,
        val total: String,
        val comment: String,
        val url: String?
    )

    private val feed: List<FeedItem> =
        FeedLoader.loadItems(context)?.values?.filterIsInstance<FeedItem>() ?: emptyList()

    val date: Long = feed.maxOfOrNull { it.date } ?: 0L

    val ratings: List<RatingEntry> = feed.filter { it.date == date }.sortedBy { it.rank }
        .map { RatingEntry(it.rank, it.title, it.station, "", "", "", it.link) }

    override fun isEmpty(): Boolean = ratings.isEmpty()
}
