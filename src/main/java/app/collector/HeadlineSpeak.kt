/*
 * Publishes stored headline news as speech variables: a count, three titles and one summary, all
 * read from AppPreferences whenever any of them is requested.
 */
package app.collector

import jp.co.welrirel.android.environment.db.data.NewsRecord
import settings.AppPreferences

/**
 * ヘッドラインニュースの読み上げ変数。
 *
 * 保存済みの件数と [NewsRecord] を読み出し、`NewsHeadlineCount`、
 * `NewsHeadlineTitle{1st,2nd,3rd}` と `NewsHeadlineSummary1st` を設定する。
 */
class HeadlineSpeak : app.collector.AbstractDataCollector() {
    private val titleKeys = listOf("NewsHeadlineTitle1st", "NewsHeadlineTitle2nd", "NewsHeadlineTitle3rd")
    private val countKeys: List<String> = listOf("NewsHeadlineCount")
    private val summaryKeys = listOf("NewsHeadlineSummary1st")

    init {
        titleKeys.forEach { addVariable(ValueType.String, it) }
        countKeys.forEach { addVariable(ValueType.Number, it) }
        summaryKeys.forEach { addVariable(ValueType.String, it) }
    }

    public override fun loadVariable(key: String?, vararg params: String) {
        // The key is not used: every call refreshes all five variables together.
        this.speakHeadlines(key!!, *params)
    }

    fun speakHeadlines(key: String, vararg params: String) {
        val pref = AppPreferences.getInstance()
        // -1 means no count is stored; since idx < -1 never holds, every title and the summary are
        // then put as null while the count is still -1.
        val count = pref.getInt("KeyHeadlineNewsCount", -1)
        putNumber(countKeys.first(), count.toFloat())

        val titlePairs: List<Pair<String, NewsRecord?>> = titleKeys.mapIndexed { idx, placeholder ->
            val news = if (idx < count) pref.getObject("KeyHeadlineNewsList$idx") as NewsRecord? else null
            placeholder to news
        }
        for ((placeholder, news) in titlePairs) {
            putString(placeholder, news?.speakTitle)
        }
        val summaryPairs: List<Pair<String, NewsRecord?>> = summaryKeys.mapIndexed { idx, placeholder ->
            val news = if (idx < count) pref.getObject("KeyHeadlineNewsList$idx") as NewsRecord? else null
            placeholder to news
        }
        for ((placeholder, news) in summaryPairs) {
            putString(placeholder, news?.speakPreWord)
        }
    }
}
