package app.collections

/**
 * The list operations of the event recommender, each handed on to the Kotlin collections.
 */
object CollectionUtils {
    fun <T> toList(list: Iterable<T>): List<T> = list.toList()

    fun <T> copyList(list: Iterable<T>): List<T> = list.toList()

    fun <T> mutableCopy(list: Iterable<T>): MutableList<T> = list.toMutableList()

    fun <T> emptyList(): List<T> = kotlin.collections.emptyList()

    fun <T> take(list: Iterable<T>, n: Int): List<T> = list.take(n)

    fun <T> sortedWith(list: Iterable<T>, comparator: Comparator<in T>): List<T> =
        list.sortedWith(comparator)

    fun <T> sortWith(list: MutableList<T>, comparator: Comparator<in T>) {
        list.sortWith(comparator)
    }
}
