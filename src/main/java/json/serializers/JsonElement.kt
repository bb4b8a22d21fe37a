package json.serializers

/**
 * Base of the JSON element copies in this package. The served kotlinx.serialization.json.JsonElement
 * is sealed to its own module, so [JsonPrimitive] extends this one.
 */
sealed class JsonElement
