/*
 * Seeds three test news rows through the news content provider, saves their ids as a string array
 * in AppPreferences, then confirms with a toast. showDialog shows no dialog and writes the data at
 * once. Each row goes through insertNews, which fills the columns from four arguments plus fixed
 * test values.
 */
package app.debug2

import android.content.ContentValues
import android.content.Context
import android.widget.Toast
import settings.AppPreferences
import jp.co.welrirel.android.environment.db.contact.News

class AlleLiaNewsDebug(context: Context) : DebugItem(context) {
    override fun getTitle(): String {
        return "エモチャプターニュース発話"
    }

    override fun getKey(): String {
        return "AlleLiaNews"
    }

    /**
     * Rows are inserted first, and the id list is saved only after all three exist.
     */
    public override fun showDialog() {
        insertNews(
            "999",
            "林官房長官、官邸エレベーターに閉じ込められた＝＝故障で３０分間、閣議欠席したらしい",
            "林官房長官",
            "故障で３０分間、閣議欠席"
        )
        insertNews(
            "998",
            "勝が２６位発進＝米女子ゴルフ",
            "２６位発進",
            "勝"
        )
        insertNews(
            "997",
            "東北日本海側は大雨警戒＝秋田で線状降水帯、山形も発生の恐れ",
            "東北日本海側",
            "線状降水帯"
        )

        // The saved array repeats the three ids passed to insertNews, in the same order. Changing
        // an id in one place but not the other leaves the list pointing at a missing row.
        AppPreferences.getInstance()
            .putStringArray(
                "AlleLiaNewsIdList",
                arrayOf<String>("999", "998", "997")
            )

        Toast.makeText(
            getContext(),
            "エモチャプターニュースのテストデータをセットしました。",
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * The SPEAK_ columns copy the display values, except SPEAK_TITLE. It appends a suffix, so a
     * title "X" is stored as "X とのことです。".
     */
    private fun insertNews(newsId: String, title: String, prewordFirst: String, prewordSecond: String) {
        val values = ContentValues()
        values.put("NEWS_ID", newsId)
        values.put("TITLE", title)
        values.put("SPEAK_TITLE", "$title とのことです。")
        values.put("PREWORD", prewordFirst)
        values.put("SPEAK_PREWORD", prewordFirst)
        values.put("PREWORD_2ND", prewordSecond)
        values.put("SPEAK_PREWORD_2ND", prewordSecond)
        values.put("UPDATEMILLIS", System.currentTimeMillis())
        values.put("LINK", "https://news.example")
        values.put("provider", "テストニュース")
        values.put("CATEGORY", "1")

        // The row with the same NEWS_ID is deleted before the insert. A second run therefore
        // replaces the three rows with a fresh UPDATEMILLIS instead of adding duplicates.
        getContext().contentResolver.delete(
            News.URI_NEWS,
            "NEWS_ID=?",
            arrayOf(newsId)
        )
        getContext().contentResolver.insert(News.URI_NEWS, values)
    }
}
