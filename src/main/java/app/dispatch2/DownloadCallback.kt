package app.dispatch2

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlin.coroutines.CoroutineContext

/**
 * The main dispatcher over a Handler: blocks are posted to it and delays resume through
 * postDelayed. The immediate form runs a block at once when already on the handler's looper.
 */
@OptIn(InternalCoroutinesApi::class)
class DownloadCallback(
    private val handler: Handler,
    private val invokeImmediately: Boolean = false
) : MainDispatcherBase() {

    override val immediate: MainCoroutineDispatcher =
        if (invokeImmediately) this else DownloadCallback(handler, true)

    override fun isDispatchNeeded(context: CoroutineContext): Boolean =
        !invokeImmediately || Looper.myLooper() != handler.looper

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        val block = Runnable { continuation.resume(Unit, null) }
        handler.postDelayed(block, timeMillis)
        continuation.invokeOnCancellation { handler.removeCallbacks(block) }
    }
}
