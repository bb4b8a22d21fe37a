package json.serializers

import kotlin.jvm.internal.G_2

internal object JsonPrimitiveSerializer : d7.b_2 {
    private val descriptor: f7.f_2 = f7.i_2.d(
        "kotlinx.serialization.json.JsonPrimitive",
        f7.e_2.i_2.a,
    )

    override fun a(): f7.f_2 = descriptor

    override fun c(decoder: g7.c_2): JsonPrimitive {
        val result = i7.k_2.c(decoder).g()
        // On failure, the message lambda throws its own exception, so require's
        // IllegalArgumentException is never reached.
        require(result is JsonPrimitive) {
            throw j7.m_2.d(-1, "Unexpected JSON element, expected JsonPrimitive, had ${G_2.b(result::class.java)}", result.toString())
        }
        return result
    }
}
