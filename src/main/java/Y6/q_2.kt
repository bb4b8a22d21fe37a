@file:JvmName("q_2")

package Y6

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

// Merges both contexts; when either one reports a marked element, the elements are re-added one by one.
private fun a(
        context: CoroutineContext,
        addedContext: CoroutineContext,
        isNewCoroutine: Boolean
): CoroutineContext {
    val hasElement = c(context)
    val addedHasElement = c(addedContext)
    if (!hasElement && !addedHasElement) {
        // With plus, elements of addedContext replace same-key elements of context.
        return context + addedContext
    }

    var leftoverContext = addedContext
    // Folding from EmptyCoroutineContext re-adds each element in turn, so a later element wins
    // over an earlier one with the same key.
    val folded = context.fold<CoroutineContext>(EmptyCoroutineContext) { result, element ->
        result + element
    }
    if (addedHasElement) {
        leftoverContext = leftoverContext.fold<CoroutineContext>(EmptyCoroutineContext) { result, element ->
            result + element
        }
    }
    // addedContext goes last, so its entries still override context's entries.
    return folded + leftoverContext
}

public fun b(context: CoroutineContext): String? = null

// Always false: the fold keeps its initial value.
private fun c(context: CoroutineContext): Boolean = context.fold(false) {
        result, _ -> result
}

public fun d(scope: u_2, context: CoroutineContext): CoroutineContext {
    // Entries in context override same-key entries from scope.d().
    val combined = a(scope.d(), context, true)
    // E_2.a() is added only when no interceptor is present and the result is not already E_2.a()
    // itself, so an explicit interceptor always wins.
    return if (combined !== E_2.a() && combined[ContinuationInterceptor] == null)
        combined + E_2.a() else combined
}

// Walks the caller frames up to the root without recording any of them.
public fun e(frame: CoroutineStackFrame): o0_2? {
    var current: CoroutineStackFrame = frame
    // Ends at the frame whose callerFrame is null.
    while (true) {
        current = current.callerFrame ?: break
    }
    return null
}

public fun f(continuation: Continuation<*>, context: CoroutineContext, value: Any?): o0_2? {
    // Continuations that are not stack frames have no frames to walk.
    if (continuation !is CoroutineStackFrame) {
        return null
    }
    // The walk runs only when the context holds a p0_2 element. Every path returns null.
    if (context[p0_2] != null) {
        e(continuation)
    }
    return null
}
