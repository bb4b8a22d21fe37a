/*
 * Merges items into a collection, changing the caller's collection only when it is already a
 * LinkedHashSet and otherwise returning a new insertion-ordered set without duplicates.
 */
package app.collect

import java.util.LinkedHashSet

/**
 * Utility to merge collections.
 */
object CollectionMerger {

    /**
     * Add items.
     */
    fun <T> merge(collection: MutableCollection<T>?, items: Collection<T>): Collection<T>? {
        if (items.isEmpty()) {
            return collection
        }
        if (collection == null) {
            return items
        }
        if (collection is LinkedHashSet<*>) {
            @Suppress("UNCHECKED_CAST")
            (collection as LinkedHashSet<T>).addAll(items)
            return collection
        }
        // A list [a, b, a] plus [c] becomes the new set [a, b, c], and the caller's list is left
        // as it was.
        val newCollection = LinkedHashSet(collection)
        newCollection.addAll(items)
        return newCollection
    }
}
