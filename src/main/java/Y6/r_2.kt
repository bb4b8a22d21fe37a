/*
 * Abstract coroutine dispatcher base that is both the context element stored under the
 * ContinuationInterceptor key and the interceptor itself. Subclasses supply O to run a Runnable
 * for a given context. interceptContinuation and releaseInterceptedContinuation work as a pair,
 * and the second expects exactly what the first produced.
 */
package Y6

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.AbstractCoroutineContextKey
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

/**
 * Base class of the dispatchers; intercepted continuations are wrapped in [a7.h_2].
 */
public abstract class r_2 : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {

    /**
     * Polymorphic key built on ContinuationInterceptor: context[r_2.a_2] returns the interceptor
     * only when the safe cast to r_2 succeeds, and null otherwise.
     */
    @OptIn(ExperimentalStdlibApi::class)
    public companion object a_2 : AbstractCoroutineContextKey<ContinuationInterceptor, r_2>(
            ContinuationInterceptor,
            { it as? r_2 })

    public abstract fun O(context: CoroutineContext, block: Runnable)

    public open fun P(context: CoroutineContext): Boolean = true

    public open fun Q(parallelism: Int): r_2 {
        a7.k_2.a(parallelism)
        return a7.j_2(this, parallelism)
    }

    /**
     * Both supertypes define get and minusKey, so these overrides are required; delegating to
     * ContinuationInterceptor keeps its handling of polymorphic keys such as a_2.
     */
    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? = super<ContinuationInterceptor>.get(key)

    final override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> =
            a7.h_2(this, continuation)

    /**
     * The cast throws ClassCastException for any continuation that interceptContinuation above did
     * not create.
     */
    final override fun releaseInterceptedContinuation(continuation: Continuation<*>) {
        (continuation as a7.h_2<*>).k()
    }

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext = super<ContinuationInterceptor>.minusKey(key)

    /**
     * The text is y_2.a(this) and y_2.b(this) joined by an @ sign.
     */
    override fun toString(): String = y_2.a(this) + "@" + y_2.b(this)
}
