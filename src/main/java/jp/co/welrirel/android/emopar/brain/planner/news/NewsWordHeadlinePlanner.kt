/*
 * Keeps a stored list of up to 20 news ids whose two pre-words are both present, and raises this
 * speech agent to HIGH priority while that list is non-empty. Work runs on a Handler created in
 * onResume; before that the handler is null and scheduling does nothing. A count change or flag
 * index 1 turning true schedules a rebuild, and onStop posts a clear that drops the stored list
 * and hides the agent. Rebuild and clear each cancel the other's pending post, so the last one
 * requested wins.
 */
package jp.co.welrirel.android.emopar.brain.planner.news

import android.os.Handler
import app.db.NewsQueries
import app.environment.listener.CountListener
import app.environment.listener.IndexedFlagListener
import app.environment.listener.StartStopListener
import app.model.AbstractSpeechAgent
import app.model.OutputType
import app.model.SpeechPriority
import app.util.DebugLog
import jp.co.welrirel.android.environment.db.data.NewsRecord
import settings.AppPreferences

class NewsWordHeadlinePlanner : AbstractSpeechAgent(), CountListener, IndexedFlagListener, StartStopListener {
    private var handler: Handler? = null

    private fun scheduleUpdate(delay: Long = 0L) {
        handler?.removeCallbacks(updateRunnable)
        handler?.removeCallbacks(clearRunnable)
        handler?.postDelayed(updateRunnable, delay)
    }

    companion object {
        private fun updateHeadlines(planner: NewsWordHeadlinePlanner) {
            // A null query result, or one where no record passes the filter, hides the agent.
            // Sorting puts the lowest userInterest first and breaks ties by larger id, and take
            // keeps the first 20 in that order.
            val targets = (NewsQueries.loadNews(planner.getAppContext(), false) as List<NewsRecord>?)
                ?.filter { !it.speakPreWord.isNullOrEmpty() && !it.speakPreWord2nd.isNullOrEmpty() }
                ?.sortedWith(IdTieBreakComparator(UserInterestComparator()))
                ?.take(MAX_RECORDS)
            if (!targets.isNullOrEmpty()) {
                targets.forEach { record ->
                    DebugLog.debugLog(TAG, "title:${record.speakTitle} word:${record.speakPreWord} + ${record.speakPreWord2nd}")
                }
                // Only ids are persisted, in sorted order; the empty branch below does not
                // overwrite a list stored earlier.
                AppPreferences.getInstance().putStringArray(KEY_HEADLINE_ID_LIST, targets.map { it.id }.toTypedArray())
                planner.setPriority(SpeechPriority.HIGH)
            } else {
                planner.setPriority(SpeechPriority.INVISIBLE)
            }
        }

        private fun clearHeadlines(planner: NewsWordHeadlinePlanner) {
            AppPreferences.getInstance().putStringArray(KEY_HEADLINE_ID_LIST, null)
            planner.setPriority(SpeechPriority.INVISIBLE)
        }

        private const val TAG = "NewsWordHeadlinePlanner"
        private const val MAX_RECORDS = 20
        private const val KEY_HEADLINE_ID_LIST = "NewsWordHeadlineIdList"
    }

    override fun getAgentName(): String {
        return "NewsWordHeadline"
    }

    override fun onResume() {
        super.onResume()
        // A fresh Handler is bound to the calling thread's looper on each resume and is passed to
        // the dispatcher with the listener.
        handler = Handler()
        dispatcher.registerListener(this, handler)
    }

    override fun onReset() {
        super.onReset()
        dispatcher.unregisterListener(this)
        // Only the pending update is cancelled here; a clear already posted by onStop still runs.
        handler?.removeCallbacks(updateRunnable)
    }

    override fun onStart() {
    }

    override fun onStop() {
        handler?.removeCallbacks(updateRunnable)
        handler?.removeCallbacks(clearRunnable)
        handler?.post(clearRunnable)
    }

    override fun onCountChanged(count: Int) {
        // While the agent is not HIGH, count changes are ignored, so a count alone never makes it
        // visible.
        if (priority == SpeechPriority.HIGH) {
            scheduleUpdate()
        }
    }

    override fun onIndexedFlag(index: Int, flag: Boolean) {
        // False values and other indexes are ignored.
        if (index == 1 && flag) {
            scheduleUpdate()
        }
    }

    override fun onMessage(output: OutputType) {
        super.onMessage(output)
        // After any message output the agent stays hidden until a later rebuild sets HIGH again.
        setPriority(SpeechPriority.INVISIBLE)
    }

    /**
     * Held as fields so that removeCallbacks matches the same instances that were posted.
     */
    private val updateRunnable = Runnable {
        updateHeadlines(this)
    }
    private val clearRunnable = Runnable {
        clearHeadlines(this)
    }
}
