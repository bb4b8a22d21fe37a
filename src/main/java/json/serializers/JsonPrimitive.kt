package json.serializers

import kotlinx.serialization.DeserializationStrategy

/**
 * Class representing JSON primitive value
 */
sealed class JsonPrimitive : JsonElement() {
    /**
     * Returns string representation of this primitive
     */
    abstract val content: String

    /**
     * Returns string representation of this element
     */
    override fun toString(): String = content

    /**
     * Always returns the same serializer object for every JsonPrimitive subclass.
     */
    companion object {
        /**
         * Returns serializer of [JsonPrimitive]s.
         */
        fun serializer(): DeserializationStrategy<kotlinx.serialization.json.JsonPrimitive> = JsonPrimitiveSerializer
    }
}
