/*
 * Describes values of baseClass for polymorphic serialization as a structure named
 * kotlinx.serialization.Polymorphic, with a "type" element and a "value" element whose name embeds
 * h().k().
 */
package app.coroutine

import kotlin.jvm.internal.K_2

class PolymorphicSerializer<T : Any>(private val baseClass: Q5.c_2<T>) : h7.b_2<T>() {
    private var b: List<Q5.c_2<out T>> = emptyList()

    /**
     * In PUBLICATION mode, concurrent first reads may each build the descriptor, but only one
     * result is kept and returned.
     */
    private val descriptor: f7.f_2 by lazy(LazyThreadSafetyMode.PUBLICATION) {
        f7.b_2.c(f7.i_2.c("kotlinx.serialization.Polymorphic", f7.d_2.a_2.a, emptyArray<f7.f_2>()) {
            b("type", e7.a_2.y(K_2.a).a())
            b("value", f7.i_2.d("kotlinx.serialization.Polymorphic<${this@PolymorphicSerializer.h().k()}>", f7.j_2.a_2.a, emptyArray<f7.f_2>()))
            h(this@PolymorphicSerializer.b)
        }, h())
    }

    override fun a(): f7.f_2 = descriptor

    override fun h(): Q5.c_2<T> = baseClass

    override fun toString(): String = "kotlinx.serialization.PolymorphicSerializer(baseClass: ${h()})"
}
