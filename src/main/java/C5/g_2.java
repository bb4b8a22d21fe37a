package C5;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugProbesKt;

/**
 * The stdlib's debug probe for a coroutine created without interception (internal to Kotlin,
 * public to Java), as app.coroutines2.CoroutineRunner calls it.
 */
public final class g_2 {
    private g_2() {
    }

    public static <T> Continuation<T> a(Continuation<? super T> completion) {
        return DebugProbesKt.probeCoroutineCreated(completion);
    }
}
