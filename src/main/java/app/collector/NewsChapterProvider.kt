/*
 * Serves chapter news variables by name: init registers each key as a String variable, and
 * loadVariable computes the requested value and passes it to putString with the caller's args. The
 * id list and the selected id come from stored preference arrays. The other names read one field
 * of the news record whose id is args[0].
 */
package app.collector

import android.content.Context
import app.db.NewsQueries
import jp.co.welrirel.android.environment.db.data.NewsRecord

//チャプターのニュース変数
class NewsChapterProvider(context: Context) : AbstractDataCollector() {

    private val appContext: Context = context

    // 対象となる変数名リスト
    private val keys = listOf(
        *arrayOf(
        "AlleLiaNewsIdList",
        "EmoChapterNews1stSpeakWordFromId",
        "EmoChapterNews2ndSpeakWordFromId",
        "EmoChapterNews1stWordFromId",
        "EmoChapterNews2ndWordFromId",
        "AlleLiaNewsOverviewFromId",
        "AlleLiaNewsTitleFromId",
        "AlleLiaNewsSelectedId",
        "AlleLiaNewsPartsWordFromId",
        )
    )

    init {
        keys.forEach {
            addVariable(ValueType.String, it)
        }
    }

    /**
     * Takes args[0] as the news id. Gives null for null or empty args or when NewsQueries finds no
     * record, and otherwise the getter's result on that record.
     */
    private fun findNewsField(
        args: Array<out String>?,
        getter: NewsRecord.() -> String?
    ) : String? {
        if( args.isNullOrEmpty() ){
            return null
        }
        val newsId = args.getOrNull(0)
        val record = newsId?.let { NewsQueries.getNewsById(appContext, it) }
        return record?.getter()
    }

    override fun loadVariable(
        variableName: String?,
        vararg args: String
    ){
        // A null name returns before anything is put, and names not handled below also put
        // nothing.
        variableName?:return
        // The id list is joined as a bracketed list, so stored ids a and b give "[a,b]", and a
        // missing array gives null.
        when (variableName) {
            // ニュースIDリスト
            "AlleLiaNewsIdList" ->
                putString(variableName, "AlleLiaNewsIdList".loadStringArray()
                    ?.joinToString(",", "[", "]"),*args)
            "AlleLiaNewsSelectedId" -> {
                // The selected id is the first entry of the AlleLiaRequestId array, and it is null
                // when that array is missing or empty.
                val idList = "AlleLiaRequestId".loadStringArray()
                val selectedId = idList?.getOrNull(0)
                putString(variableName, selectedId,*args)
            }
            "EmoChapterNews1stWordFromId" ->
                putString(variableName, findNewsField(args, NewsRecord::getPreWord),*args)

            "EmoChapterNews2ndWordFromId" ->
                putString(variableName, findNewsField(args, NewsRecord::getPreWord2nd),*args)

            "EmoChapterNews1stSpeakWordFromId" ->
                putString(variableName, findNewsField(args, NewsRecord::getSpeakPreWord),*args)

            "EmoChapterNews2ndSpeakWordFromId" ->
                putString(variableName, findNewsField(args, NewsRecord::getSpeakPreWord2nd),*args)

            "AlleLiaNewsOverviewFromId" ->
                putString(variableName, findNewsField(args, NewsRecord::getSpeakOverview),*args)

            "AlleLiaNewsTitleFromId" ->
                putString(variableName, findNewsField(args, NewsRecord::getSpeakTitle),*args)

            "AlleLiaNewsPartsWordFromId" ->{
                val partsWord1 = findNewsField(args, NewsRecord::getPreWordParts)
                val partsWord2 = findNewsField(args, NewsRecord::getPreWordParts2nd)
                // A null part prints as null inside the brackets, so "x" and null give "[x,null]";
                // only when both are null is the value null.
                putString(variableName,
                    if (partsWord1 == null && partsWord2 == null) null else "[$partsWord1,$partsWord2]",*args)
            }
        }
    }
}
