/*
 * Picks up to three speakable news records, stores their ids and the id of one other record in
 * AppPreferences, and raises this agent to HIGH priority when at least one record qualifies.
 * Refreshes run on a Handler created in onResume. They are triggered by count changes, onStart,
 * news preference changes (after 10 s) and, synchronously, by a dialogue request while priority
 * isn't HIGH. A click response maps a button index back to a stored id and forwards that record as
 * an extra. Output, or progress mode -1, drops priority to INVISIBLE.
 */
package jp.co.welrirel.android.emopar.brain.planner.news

import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Handler
import androidx.preference.PreferenceManager
import app.db.NewsQueries
import app.environment.listener.CountListener
import app.environment.listener.StartStopListener
import app.model.AbstractSpeechAgent
import app.model.DialogueEvent
import app.model.OutputType
import app.model.SpeechPriority
import app.util.DebugLog
import category.ResourceKeys
import allelia.history.AlleLiaHistoryDao
import jp.co.welrirel.android.environment.db.data.NewsRecord
import settings.AppPreferences

class AlleLiaNewsPlanner : AbstractSpeechAgent(), CountListener, OnSharedPreferenceChangeListener, StartStopListener {
    /**
     * Orders by the wrapped comparator, and on a tie puts the record with the higher
     * wordPopularity first.
     */
    class PopularityTieBreakComparator(private val delegate: Comparator<NewsRecord>) : Comparator<NewsRecord> {
        override fun compare(a: NewsRecord, b: NewsRecord): Int {
            val order = delegate.compare(a, b)
            return if (order != 0) order else b.wordPopularity.compareTo(a.wordPopularity)
        }
    }

    /**
     * Orders by the wrapped comparator, and on a tie by ascending id; compareValues sorts a null
     * id first.
     */
    class IdTieBreakComparator(private val delegate: Comparator<NewsRecord>) : Comparator<NewsRecord> {
        override fun compare(a: NewsRecord, b: NewsRecord): Int {
            val order = delegate.compare(a, b)
            return if (order != 0) order else compareValues(a.id, b.id)
        }
    }

    class UserInterestAscComparator : Comparator<NewsRecord> {
        override fun compare(a: NewsRecord, b: NewsRecord): Int {
            return compareValues(a.userInterest, b.userInterest)
        }
    }

    class UserInterestDescComparator : Comparator<NewsRecord> {
        override fun compare(a: NewsRecord, b: NewsRecord): Int {
            return compareValues(b.userInterest, a.userInterest)
        }
    }

    /**
     * Null until onResume, so scheduleRefresh does nothing before then.
     */
    private var handler: Handler? = null

    private val refreshTask = Runnable { refreshNews() }

    private fun refreshNews() {
        // A null result leaves both selections null, so priority becomes INVISIBLE and nothing is
        // stored.
        val records = NewsQueries.getTopNewsByCategories(appContext, -1, ResourceKeys.getCategories(appContext)) as List<NewsRecord>?

        // Up to three speakable records, most interesting and most popular first
        var latestTwoRecords: List<NewsRecord>? = null
        if (records != null) {
            var candidateRecords = records.filter { !it.speakOverview.isNullOrEmpty() }
            candidateRecords = candidateRecords.filter { !it.speakPreWord.isNullOrEmpty() && !it.speakPreWord2nd.isNullOrEmpty() }
            // Example: A with interest 5 and popularity 2, B with 5 and 8, C with 3, and D with 1
            // but no speakPreWord2nd gives B, A, C, while D is filtered out.
            candidateRecords = candidateRecords.sortedWith(
                PopularityTieBreakComparator(UserInterestDescComparator())
            )
            candidateRecords = candidateRecords.take(3).toMutableList()
            latestTwoRecords = candidateRecords
        }

        // Least interesting of the remaining records, stored as the one not to speak
        var latestOverviewRecord: NewsRecord? = null
        if (records != null) {
            // Remaining records include those the filters dropped, and membership is tested with
            // equals. In the example only D remains, so D becomes the no-speak record.
            val remainingRecords = records.filter {
                latestTwoRecords == null || !latestTwoRecords.contains(it)
            }
            latestOverviewRecord = remainingRecords.sortedWith(
                IdTieBreakComparator(UserInterestAscComparator())
            )
                .firstOrNull()
        }

        val priority: SpeechPriority
        if (latestTwoRecords != null && latestTwoRecords.isNotEmpty()) {
            for (news in latestTwoRecords) {
                DebugLog.debugLog(
                    "AlleLiaNewsPlanner", "title:" + news.speakTitle
                        + " word:" + news.speakPreWord + " + " + news.speakPreWord2nd
                        + " userInterest:" + news.userInterest + " popularity:" + news.wordPopularity
                )
            }

            // Ids are stored in ranked order, so the click index read in onEvent means 0 for the
            // top record.
            AppPreferences.getInstance()
                .putStringArray(
                    "AlleLiaNewsIdList",
                    latestTwoRecords.map { it.id }.toTypedArray()
                )
            AppPreferences.getInstance()
                .putString("AlleLiaNewsId_NoSpeak", latestOverviewRecord?.id)
            priority = SpeechPriority.HIGH
        } else {
            priority = SpeechPriority.INVISIBLE
        }

        setPriority(priority)
    }

    /**
     * Removing the pending task before posting collapses repeated triggers into one run; the
     * default delay of 0 runs it on the next loop turn.
     */
    private fun scheduleRefresh(delayMillis: Long = 0) {
        handler?.run {
            removeCallbacks(refreshTask)
            postDelayed(refreshTask, delayMillis)
        }
    }

    override fun getAgentName(): String {
        return "AlleLiaNews"
    }

    override fun onCountChanged(count: Int) {
        scheduleRefresh()
    }

    override fun onEvent(event: DialogueEvent?, key: String?) {
        super.onEvent(event, key)

        // key is read as a decimal index into the stored id list. An index outside it sends
        // nothing, but the click is still recorded.
        if (event == DialogueEvent.USER_CLICK_RESPONSE && !key.isNullOrEmpty()) {
            DebugLog.debugLog("AlleLiaNewsPlanner", "onNotifyAction:$key")

            // The extra's target name matches AlleLiaNewsRequestIdPlanner's agent name, and that
            // agent's onExtra accepts only the sender "AlleLiaNews", which is this agent's name.
            AppPreferences.getInstance()
                .getStringArray("AlleLiaNewsIdList")
                ?.getOrNull(key.toInt())
                ?.let { id ->
                    NewsQueries.getNewsById(appContext, id)?.also { news ->
                        notifyExtra("AlleLiaNewsRequestId", news)
                    }
                }

            AlleLiaHistoryDao.insertHistory(appContext, "button$key", "News")
        } else if (event == DialogueEvent.DIALOGUE_REQUEST && this.priority != SpeechPriority.HIGH) {
            // Runs on the caller's thread at once instead of posting, and leaves any already
            // posted refresh in place.
            refreshTask.run()
        }
    }

    override fun onMessage(outputType: OutputType?) {
        super.onMessage(outputType)
        // Stays hidden until the next refresh sets the priority again.
        setPriority(SpeechPriority.INVISIBLE)
    }

    override fun onProgress(progressMode: Int) {
        super.onProgress(progressMode)
        if (progressMode == -1) {
            setPriority(SpeechPriority.INVISIBLE)
        }
    }

    override fun onResume() {
        super.onResume()
        // Handler() binds to the calling thread's looper, so posted refreshes run on that thread;
        // the dispatcher is given the same handler.
        handler = Handler()

        PreferenceManager.getDefaultSharedPreferences(appContext).registerOnSharedPreferenceChangeListener(this)
        dispatcher.registerListener(this, handler)
        scheduleRefresh()
    }

    override fun onReset() {
        super.onReset()
        PreferenceManager.getDefaultSharedPreferences(appContext).unregisterOnSharedPreferenceChangeListener(this)
        dispatcher.unregisterListener(this)
        // The handler itself is kept, so a later onStart can still post a refresh.
        handler?.removeCallbacks(refreshTask)
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        if (ResourceKeys.isNewsKey(key)) {
            // Each change restarts the 10 000 ms wait, so a burst of changes yields one refresh 10
            // s after the last.
            scheduleRefresh(10000)
        }
    }

    override fun onStart() {
        scheduleRefresh()
    }

    /**
     * Any posted refresh is left to run.
     */
    override fun onStop() {
    }

    companion object
}
