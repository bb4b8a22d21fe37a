/*
 * Forwards stream decoding to the kotlinx decodeFromStream extension with the given deserializer
 * and returns the result untyped as Any?.
 */
package json.serializers

import java.io.InputStream
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream as decodeFromJavaStream

public fun Json.decodeFromStream(deserializer: DeserializationStrategy<*>, stream: InputStream): Any? = decodeFromJavaStream(deserializer,
    stream
)
