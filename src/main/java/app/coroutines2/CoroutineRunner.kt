package app.coroutines2

import C5.g_2
import a7.C_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/**
 * Runs a suspending block directly in the calling thread.
 * The thread context of the completion is installed while the block runs up to its
 * first suspension; a result or failure obtained without suspending is passed on to
 * the completion.
 *
 * @param block The suspending block to execute.
 * @param receiver The receiver passed to the block.
 * @param completion The continuation that receives the block's result.
 */
fun <R, T> runSuspending(
    block: suspend R.() -> T,
    receiver: R,
    completion: Continuation<T>
) {
    val actualCompletion = g_2.a(completion)
    val value = try {
        val context = completion.context
        // The previous value returned here must be handed back in finally, so the context is
        // restored even when the block throws.
        val oldValue = C_2.c(context, null)
        try {
            block.startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            C_2.a(context, oldValue)
        }
    } catch (e: Throwable) {
        // A throw before the first suspension becomes a failure result instead of escaping to the
        // caller.
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    // A suspended block resumes the completion itself later, so resuming here too would resume
    // twice.
    if (value !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resumeWith(Result.success(value as T))
    }
}
