package base

import app.list.BaseHolder

/**
 * Pairs each deck item class with the holder class that shows it. An item's view type is the
 * index of its pair in registration order; create gives back the holder class of a view type.
 */
class TypeRegistry {
    private val holderClasses = mutableListOf<Class<out BaseHolder>>()
    private val itemClasses = mutableListOf<Class<*>>()

    fun register(holderClass: Class<out BaseHolder>, itemClass: Class<*>) {
        holderClasses.add(holderClass)
        itemClasses.add(itemClass)
    }

    /** Throws IllegalArgumentException for an item class that was never registered. */
    fun getTypeId(itemClass: Class<*>): Int {
        val type = itemClasses.indexOf(itemClass)
        require(type >= 0) { "no holder registered for ${itemClass.name}" }
        return type
    }

    fun create(type: Int): Class<out BaseHolder> = holderClasses[type]
}
