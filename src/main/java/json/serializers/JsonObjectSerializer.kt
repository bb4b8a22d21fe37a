package json.serializers

import kotlin.jvm.internal.K_2

internal object JsonObjectSerializer : d7.b_2 {
    // Forwards to the descriptor of the underlying map serializer, under the JsonObject serial name
    private object JsonObjectDescriptor : f7.f_2 by e7.a_2.k(e7.a_2.y(K_2.a), i7.j_2.a_5).a() {
        /**
         * Only the serial name is overridden. Every other descriptor property comes from the
         * delegated map descriptor.
         */
        private val serialName: String = "kotlinx.serialization.json.JsonObject"

        override fun a(): String = serialName
    }

    private val descriptor: f7.f_2 = JsonObjectDescriptor

    override fun a(): f7.f_2 = descriptor

    override fun c(decoder: g7.c_2): JsonObject {
        i7.k_2.b(decoder)
        // Builds the same map serializer as the descriptor delegate. The unchecked cast assumes it
        // decodes String keys to JsonElement values.
        return JsonObject(e7.a_2.k(e7.a_2.y(K_2.a), i7.j_2.a_5).c(decoder) as Map<String, JsonElement>)
    }
}
