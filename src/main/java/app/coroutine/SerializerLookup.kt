package app.coroutine

// Fails when no serializer is found for klassName
fun <T : Any> h7.b_2<T>.a(decoder: g7.b_2, klassName: String?): a_2<out T> {
    // When g yields null, the fallback call's result is returned instead.
    return g(decoder, klassName)
           ?: h7.c_2.a(klassName, h())
}
