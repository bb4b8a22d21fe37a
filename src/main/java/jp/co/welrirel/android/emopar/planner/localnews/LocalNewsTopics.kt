/*
 * Turns the local-news topic switches stored in default shared preferences into topic words.
 * preferenceKeys and topicLabels are parallel lists matched by index. getEnabledTopics walks the
 * keys in order and appends the words of every switch that is on.
 */
package jp.co.welrirel.android.emopar.planner.localnews

import android.content.Context
import androidx.preference.PreferenceManager

abstract class LocalNewsTopics {
    companion object {
        @JvmField
        val preferenceKeys = listOf(
            "preference_topics_localnews_shop",
            "preference_topics_localnews_event",
            "preference_topics_localnews_sports",
            "preference_topics_localnews_other"
        )

        // Topic words for each entry of preferenceKeys, in the same order
        private val topicLabels = listOf(
            listOf("開店", "閉店", "営業中"),
            listOf("イベント"),
            listOf("スポーツ"),
            listOf("その他")
        )

        @JvmStatic
        fun getTopicLabels(): List<List<String>> {
            return topicLabels
        }

        /**
         * Matches by prefix only, so any key starting with this text counts, including keys not in
         * preferenceKeys.
         */
        fun isLocalNewsPreferenceKey(key: String): Boolean {
            return key.startsWith("preference_topics_localnews_")
        }

        @Suppress("MemberVisibilityCanBePrivate")
        fun getEnabledTopics(context: Context): MutableList<String> {
            val enabledTopics = ArrayList<String>()
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            var index = 0
            for (key in preferenceKeys) {
                // An unset switch counts as on. For example, with only sports off the result is
                // 開店, 閉店, 営業中, イベント, その他.
                if (preferences.getBoolean(key, true)) {
                    enabledTopics.addAll(getTopicLabels()[index])
                }
                index++
            }
            // The result is a fresh list each call, and it is empty when every switch is off.
            return enabledTopics
        }
    }
}
