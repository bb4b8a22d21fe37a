/*
 * Builds a bubble from the first entry of the headline repository's show list. Its text, with
 * ${...} placeholders filled from the DataCollector, becomes the message, and its action fields
 * choose an optional intent. onAction marks that headline checked, and isCompleted turns true once
 * the show list is empty.
 */
package bubble

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import app.collector.CollectorException
import app.collector.CollectorHolder
import app.collector.DataCollector
import app.collector.DataProviderException
import app.collector.ValueType
import app.deck.CompletionListener
import app.download4.HeadlineDatabaseHelper
import app.util.DebugLog

/**
 * 最初のヘッドラインを表示するバブル
 **/
internal class HeadlineBubbleData @Throws(DataProviderException::class, CollectorException::class) constructor(
    private val context: Context
) : Bubble() {
    private val repository = HeadlineDatabaseHelper.getInstance(context)
    private var intent: Intent? = null
    /**
     * Set to -1 when the show list was empty at construction; onAction then does nothing.
     */
    private val headlineId: Int

    override fun getIntent(): Intent? {
        return intent
    }

    /**
     * Read from the repository on each call, so it changes as headlines are marked checked.
     */
    override val isCompleted: Boolean get() {
        return repository.showList.isEmpty()
    }

    override fun onAction(activity: AppCompatActivity) {
        if (headlineId >= 0) {
            repository.markChecked(headlineId)
            // Without an intent, the activity is told about completion right away if it implements
            // CompletionListener.
            if (intent == null) {
                (activity as? CompletionListener)?.onComplete()
            }
        }
    }

    /**
     * テキスト中の ${名前(引数,...)} を収集データの値に置き換える
     */
    @Throws(DataProviderException::class, CollectorException::class)
    private fun replaceVariables(collector: DataCollector, text: String): String {
        var result = text
        // Matches ${...} whose inside holds only letters, digits, parentheses and commas. For
        // "${count(day,1)}", the inside splits into count, day and 1: count is the value name and
        // [day, 1] are the arguments.
        val regex = Regex("\\$\\{([a-zA-Z0-9(),]+)\\}")
        val delimiter = Regex("[(),\\s]")
        regex.findAll(result).forEach { matchResult ->

            if (matchResult.groups.size >= 2) {
                val group = matchResult.groups[1] ?: return@forEach
                val tokens = delimiter.split(group.value)
                    .filter { it.isNotEmpty() }
                    .toList()

                val (valString, args) = tokens.component1() to tokens.drop(1).toTypedArray()
                DebugLog.debugLog("DownloadHeadlineBubbleData", "[DEBUG]val: $valString, args: $args")
                try {
                    // The collector's type picks the getter. Numbers and booleans are turned into
                    // text, and any other type removes the placeholder.
                    val replaceValue = when (collector.getType(tokens[0])) {
                        ValueType.Number -> collector.getNumber(valString, *args).toString()
                        ValueType.String -> collector.getString(valString, *args)
                        ValueType.Boolean -> collector.getBoolean(valString, *args).toString()
                        else -> ""
                    }
                    // replace swaps every copy of the same placeholder text at once.
                    result = result.replace(matchResult.value, replaceValue)
                } catch (e: Exception) {
                    // Provider or collector failures remove just this placeholder. Any other
                    // exception escapes to the constructor's caller.
                    if (e is DataProviderException
                        || e is CollectorException
                    ) {
                        result = result.replace(matchResult.value, "")
                    } else {
                        throw e
                    }

                }
            }
        }

        return result
    }

    init {
        val list = repository.showList
        // An empty show list leaves the message null and no intent.
        if (list.isEmpty()) {
            message = (null)
            headlineId = -1
        } else {
            val headline = list[0] as HeadlineDatabaseHelper.HeadlineData
            val collector: DataCollector = CollectorHolder.getInstance(context)
            collector.release()
            message = (
                replaceVariables(
                    collector,
                    headline.text
                )
            )
            headlineId = headline.id
            // An action needs both a type and a value. "url" opens the value with ACTION_VIEW.
            // "activity" loads the value as a class name, logging and dropping the intent if no
            // such class exists. "web_search" fills placeholders in the value and passes it as the
            // search query. Any other type leaves no intent.
            if (!TextUtils.isEmpty(headline.actionType) && !TextUtils.isEmpty(headline.actionValue)) {
                if (headline.actionType == "url") {
                    intent = Intent(Intent.ACTION_VIEW, Uri.parse(headline.actionValue))
                } else if (headline.actionType == "activity") {
                    val clazz: Class<*>
                    try {
                        clazz = Class.forName(headline.actionValue)
                        intent = Intent(context, clazz)
                    } catch (e: ClassNotFoundException) {
                        DebugLog.logError("HeadlineJSON", headline.actionValue + ":not class")
                        intent = null
                    }
                } else if (headline.actionType == "web_search") {
                    val valString = headline.actionValue
                    val query = replaceVariables(
                        collector,
                        valString ?:""
                    )
                    val i = Intent(Intent.ACTION_WEB_SEARCH)
                    i.putExtra(SearchManager.QUERY, query)
                    intent = i
                }
            }
        }
        applyStyle(4)
    }
}
