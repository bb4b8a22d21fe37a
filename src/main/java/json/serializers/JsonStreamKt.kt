package json.serializers

import java.io.InputStream

/**
 * Returns Any?, so the caller has to cast the result itself.
 */
public fun i7.a_2.decodeFromStream(deserializer: d7.a_2, stream: InputStream): Any? = j7.p_2.a(this, deserializer,
    j7.h_2(stream)
)
