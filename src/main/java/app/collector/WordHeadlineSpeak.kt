/*
 * Provides a bracketed news ID list, and a concatenated speech text for the news items named in
 * params[0], each looked up through NewsQueries.
 */
package app.collector

import android.content.Context
import app.db.NewsQueries
import valvorio.MessageAnalyzer

/**
 * ワードニュースを読み上げる collector。
 *
 *  - `NewsWordHeadlineIdList` : ニュース ID 一覧
 *  - `NewsWordConcat`         : params[0] の ID 一覧が示すニュースを連結した読み上げテキスト
 *
 * 前置きの間には params[1]、ニュース同士の区切りには params[2] を使い、
 * 指定が無ければそれぞれ全角空白 1 つ・2 つを使う。
 */
class WordHeadlineSpeak(private val context: Context) : app.collector.AbstractDataCollector() {

    private val keys = listOf("NewsWordHeadlineIdList", "NewsWordConcat")

    init {
        keys.forEach { addVariable(ValueType.String, it) }
    }

    override fun loadVariable(key: String?, vararg params: String) {
        when (key) {
            "NewsWordHeadlineIdList" -> {
                // A null stored array puts null; two IDs a and b become [a,b].
                val raw = "NewsWordHeadlineIdList".loadStringArray()
                putString(key, raw?.joinToString(",", "[", "]"), *params)
            }
            "NewsWordConcat" -> {
                // With no params the text is null.
                val joined = if (params == null || params.isEmpty()) {
                    null
                } else {
                    val existing = params.getOrNull(0)
                        ?.let { MessageAnalyzer.parseList(it) }
                        ?.map { NewsQueries.getNewsById(context, it as String) }
                    existing?.map {
                        val first  = it.speakPreWord
                        val second = if (1 <= params.lastIndex)
                            params[1] else "\u3000"
                        val third  = it.speakPreWord2nd
                        first + second + third
                    }?.joinToString(if (2 <= params.lastIndex)
                        params[2] else "\u3000\u3000")
                }
                putString(key, joined, *params)
            }
        }
    }
}
