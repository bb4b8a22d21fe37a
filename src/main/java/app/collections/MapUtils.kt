package app.collections

/**
 * The map operations of the icon tables and the event recommender, each handed on to the Kotlin
 * collections. The maps keep the order of their pairs.
 */
object MapUtils {
    @JvmStatic
    fun <K, V> mapOf(vararg pairs: Pair<K, V>): Map<K, V> = kotlin.collections.mapOf(*pairs)

    @JvmStatic
    fun <K, V> ofPairs(vararg pairs: Pair<K, V>): Map<K, V> = kotlin.collections.mapOf(*pairs)

    fun <K, V> entriesOf(map: Map<out K, V>): List<Pair<K, V>> = map.toList()

    fun <K, V> toMap(pairs: Iterable<Pair<K, V>>): Map<K, V> = pairs.toMap()
}
