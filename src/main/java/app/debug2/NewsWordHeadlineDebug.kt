/*
 * Triggers the headline planner directly instead of showing a dialog.
 */
package app.debug2

import android.content.Context
import jp.co.welrirel.android.emopar.brain.planner.news.NewsWordHeadlinePlanner
import app.environment.listener.IndexedFlagListener

class NewsWordHeadlineDebug(context: Context) : DebugItem(context) {
    override fun getTitle(): String {
        return "ニュース1分ヘッドライン発話"
    }

    override fun getKey(): String {
        return "NewsWordHeadline"
    }

    public override fun showDialog() {
        // If the store is not this planner, showDialog does nothing; otherwise it signals
        // onIndexedFlag(1, true).
        if (store is NewsWordHeadlinePlanner) {
            (store as IndexedFlagListener).onIndexedFlag(1, true)
        }
    }
}
