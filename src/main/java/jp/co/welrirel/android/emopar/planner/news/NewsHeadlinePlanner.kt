/*
 * Picks the headline the agent will speak when the greeting state becomes "return home", and marks
 * it read once spoken. It listens for changes to GreetingDataKey only between onResume and
 * onReset. A ReturnHome value posts a message to the handler, which runs refreshHeadlines. That
 * method stores the chosen record under KeyHeadlineNewsList0 and the count under
 * KeyHeadlineNewsCount. onMessage later reads KeyHeadlineNewsList0 back, so it only finds a record
 * after at least one refresh.
 */
package jp.co.welrirel.android.emopar.planner.news

import android.os.Handler
import android.os.Message
import app.db.NewsQueries
import app.model.AbstractSpeechAgent
import app.model.OutputType
import category.ResourceKeys
import app.util.DebugLog
import greeting.GreetingModule
import jp.co.welrirel.android.environment.db.data.NewsRecord
import settings.AppPreferences
import settings.DataChangeListener
import java.lang.ref.WeakReference

class NewsHeadlinePlanner : AbstractSpeechAgent(), DataChangeListener {
    /**
     * The no-argument Handler binds to the Looper of the thread that creates this planner, so the
     * refresh runs there rather than inside the listener callback.
     */
    private val handler = PlannerHandler(this)

    private class PlannerHandler(planner: NewsHeadlinePlanner) : Handler() {
        // The weak reference keeps queued messages from holding the planner alive; if it has been
        // collected, the message is dropped.
        private val plannerRef = WeakReference(planner)

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MESSAGE_ON_RETURN_HOME -> {
                    plannerRef.get()?.handleHomeReturn()
                }

                MESSAGE_TEST -> {
                    plannerRef.get()?.logTest()
                }

                else -> {
                    super.handleMessage(msg)
                }
            }
        }

        companion object {
            const val MESSAGE_ON_RETURN_HOME = 1
            const val MESSAGE_TEST = 2
        }
    }

    override fun getAgentName(): String? = NAME

    override fun onResume() {
        super.onResume()
        // Paired with the unregister in onReset; the key passed here must match the one checked in
        // onDataChanged.
        AppPreferences.getInstance().registerListener("GreetingDataKey", this as DataChangeListener)
    }

    override fun onReset() {
        AppPreferences.getInstance().unregisterListener(this as DataChangeListener)
        super.onReset()
    }

    override fun onDataChanged(preferenceKey: String?) {
        if ("GreetingDataKey" == preferenceKey) {
            val type: Int = AppPreferences.getInstance().getInt(preferenceKey)
            // Any other greeting type is ignored, so headlines are only refreshed on a transition
            // to ReturnHome.
            if (type == GreetingModule.GreetingType.ReturnHome.value) {
                handler.sendEmptyMessage(PlannerHandler.MESSAGE_ON_RETURN_HOME)
            }
        }
    }


    override fun onMessage(type: OutputType?) {
        super.onMessage(type)
        val record = AppPreferences.getInstance()
            .get("KeyHeadlineNewsList0") as NewsRecord?
        if (record != null) {
            NewsQueries.markNewsRead(appContext, record.id)
        }
        // The extra to "NewsSpeak" is sent only for spoken output, even when no record was found
        // to mark.
        if (type == OutputType.SPEAK) {
            this.notifyExtra("NewsSpeak", "SpokenAfterWentHome")
        }
    }

    private fun handleHomeReturn() {
        DebugLog.d(TAG, "onHomeReturn")
        refreshHeadlines()
    }

    private fun logTest() {
        DebugLog.d(TAG, "TEST.")
    }

    private fun refreshHeadlines() {
        // Passing -1 and the configured category keys; the result may be null, which is handled
        // below as an empty list.
        val list = NewsQueries.getTopNewsByCategories(
            appContext,
            -1,
            ResourceKeys.getCategoryKeys(appContext)
        )
        val filtered: List<NewsRecord>
        // A record qualifies only with a non-empty speakTitle and userInterest above 0, and only
        // the first qualifying one is kept. Example: for three records where the first has an
        // empty title, the second has interest 0 and the third passes both tests, filtered holds
        // just the third.
        if (list != null) {
            // 読み上げられない記事をふるい落とす
            filtered = (list as List<NewsRecord>).filter { item ->
                item.speakTitle?.isNotEmpty() == true && item.userInterest > 0
            }.take(1)
        } else {
            filtered = emptyList<NewsRecord>()
        }

        if (DebugLog.isEnabled()) {
            val messages = filtered.map { record ->
                record.speakTitle
            }
            messages.forEach { title ->
                DebugLog.d(TAG, "title:$title")
            }
        }

        val prefs = AppPreferences.getInstance()
        // The count is 0 or 1, because of the take(1) above.
        prefs.putInt("KeyHeadlineNewsCount", filtered.size)
        var index = 0
        // One pass with i = 0, so only KeyHeadlineNewsList0 is written. getOrNull stores null
        // there when nothing qualified, which clears any older headline.
        for (i in 0..0) {
            val record = filtered.getOrNull(i)
            prefs.put("KeyHeadlineNewsList" + index, record)
            index++
        }
    }

    companion object {
        private const val TAG = "NewsHeadlinePlanner"

        const val NAME: String = "NewsHeadline"
    }
}
