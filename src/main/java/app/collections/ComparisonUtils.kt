package app.collections

/**
 * Orders two nullable values, null first, as the recommender's comparators need.
 */
object ComparisonUtils {
    fun <T : Comparable<*>> compare(a: T?, b: T?): Int = compareValues(a, b)
}
