/*
 * Starts coroutines by dispatching their first resumption, and sends any failure during that start
 * both to the completion continuation and back to the caller. startCoroutine takes a continuation
 * that already exists. startCoroutineCancellable first creates one from a Function2, its receiver
 * and the completion. Both wrap the continuation with its interceptor and resume it with Unit
 * through resumeCancellableWith. The $default variant supplies a null cancellation handler.
 */
package app.coroutines2;

import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

public abstract class CoroutineStarters {
    /**
     * Reports the failure to completion first and then rethrows the same throwable, checked or
     * not, so the caller sees it too; the method never returns normally.
     */
    private static final void resumeWithException(Continuation completion, Throwable exception) {
        Result.Companion originalExceptionHandled = Result.Companion;
        completion.resumeWith(ResultKt.createFailure(exception));
        throw CoroutineStarters.<RuntimeException>rethrow(exception);
    }

    public static final void startCoroutine(Continuation startCoroutine, Continuation completion) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(startCoroutine);
            Result.Companion companion = Result.Companion;
            // No cancellation handler is passed on this path.
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, null);
        } catch (Throwable e) {
            resumeWithException(completion, e);
        }
    }

    public static final void startCoroutineCancellable(Function2 startCoroutineCancellable,
                                                       Object receiver,
                                                       Continuation completion,
                                                       Function1 onCancellation) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(
                    IntrinsicsKt.createCoroutineUnintercepted(startCoroutineCancellable, receiver, completion));
            Result.Companion companion = Result.Companion;
            // onCancellation is passed through unchanged and may be null.
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, onCancellation);
        } catch (Throwable e) {
            resumeWithException(completion, e);
        }
    }

    /**
     * Bit value 4 in i marks the cancellation handler as omitted: i = 4 or i = 5 replaces
     * function1 with null, while i = 0 passes it through. obj2 is not read.
     */
    public static void startCoroutineCancellable$default(Function2 function2, Object obj, Continuation continuation, Function1 function1, int i, Object obj2) {
        if ((i & 4) != 0) {
            function1 = null;
        }
        startCoroutineCancellable(function2, obj, continuation, function1);
    }

    // Throws any Throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        // The cast to T is unchecked and erased, so no cast happens at runtime and any throwable
        // propagates as it is.
        throw (T) exception;
    }
}
