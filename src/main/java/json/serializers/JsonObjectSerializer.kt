/*
 * Deserializes a JSON object into a JsonObject by reading it as a map from String keys to
 * JsonElement values and wrapping the result. The descriptor reuses that map serializer's
 * descriptor but reports the JsonObject serial name. Only decoding is provided. A decoder that is
 * not a JsonDecoder fails at the cast before any input is read.
 */
package json.serializers

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SealedSerializationApi
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal object JsonObjectSerializer : DeserializationStrategy<JsonObject> {
    // Forwards to the descriptor of the underlying map serializer, under the JsonObject serial name
    @OptIn(SealedSerializationApi::class)
    private object JsonObjectDescriptor : SerialDescriptor by MapSerializer(String.serializer(), JsonElement.serializer()).descriptor {
        override val serialName: String = "kotlinx.serialization.json.JsonObject"
    }

    override val descriptor: SerialDescriptor = JsonObjectDescriptor

    override fun deserialize(decoder: Decoder): JsonObject {
        decoder as JsonDecoder
        return JsonObject(MapSerializer(String.serializer(), JsonElement.serializer()).deserialize(decoder) as Map<String, JsonElement>)
    }
}
