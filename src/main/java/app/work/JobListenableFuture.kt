/*
 * Exposes a coroutine Job as a ListenableFuture by delegating every future method to a
 * SettableFuture and mirroring the end of the job into it. On normal completion the future must
 * already hold a value set through complete, so complete has to be called before the job finishes.
 * Cancellation cancels the future, and any other failure sets its cause, or else the throwable
 * itself, as the exception.
 */
package app.work

import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Job
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/**
 * [Job] の完了に合わせて [underlying] を完了させる [ListenableFuture]。
 */
class JobListenableFuture(
    private val job: Job,
    private val underlying: SettableFuture<Any?> = SettableFuture.create()
) : ListenableFuture<Any?> {

    init {
        job.invokeOnCompletion {
            when (it) {
                null -> {
                    // require throws inside the completion handler when complete was never called
                    // before the job finished.
                    require(underlying.isDone)
                }

                is CancellationException -> {
                    underlying.cancel(true)
                }

                else -> {
                    underlying.setException(it.cause ?: it)
                }
            }
        }
    }

    override fun get(): Any? {
        return underlying.get()
    }

    override fun get(timeout: Long, unit: TimeUnit?): Any? {
        return underlying.get(timeout, unit)
    }

    override fun addListener(listener: Runnable?, executor: Executor?) {
        underlying.addListener(listener, executor)
    }

    fun complete(value: Any?) {
        underlying.set(value)
    }

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        return underlying.cancel(mayInterruptIfRunning)
    }

    override fun isCancelled(): Boolean {
        return underlying.isCancelled
    }

    override fun isDone(): Boolean {
        return underlying.isDone
    }
}
