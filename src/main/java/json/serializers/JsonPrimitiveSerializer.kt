/*
 * Decodes the next JSON value as a whole element and accepts it only when it is a JsonPrimitive,
 * so strings, numbers, booleans and null pass. Objects and arrays raise a SerializationException
 * that names the element's class and echoes the input. The descriptor declares a STRING primitive
 * under the JsonPrimitive serial name.
 */
package json.serializers

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

internal object JsonPrimitiveSerializer : DeserializationStrategy<JsonPrimitive> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
        "kotlinx.serialization.json.JsonPrimitive",
        PrimitiveKind.STRING,
    )

    override fun deserialize(decoder: Decoder): JsonPrimitive {
        val result = (decoder as JsonDecoder).decodeJsonElement()
        require(result is JsonPrimitive) {
            throw SerializationException("Unexpected JSON element, expected JsonPrimitive, had ${result::class}\nJSON input: $result")
        }
        return result
    }
}
