package a7;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.internal.ThreadContextKt;

/**
 * Installs and restores a context's thread-context elements through kotlinx-coroutines' own
 * functions (internal to Kotlin, public to Java), as app.coroutines2.CoroutineRunner calls them.
 */
public final class C_2 {
    private C_2() {
    }

    /** Installs the elements; the returned value is handed back to {@link #a}. */
    public static Object c(CoroutineContext context, Object countOrElement) {
        return ThreadContextKt.updateThreadContext(context, countOrElement);
    }

    public static void a(CoroutineContext context, Object oldState) {
        ThreadContextKt.restoreThreadContext(context, oldState);
    }
}
