/*
 * Attaches one throwable to another as suppressed by calling Throwable.addSuppressed through
 * reflection. The Method is looked up once, when the private holder object is first used.
 * createBuilder separately returns a DefaultRandomSource unless a subclass overrides it.
 */
package app.exception

import app.random.DefaultRandomSource
import app.random.RandomSource
import java.lang.reflect.Method

/**
 * Defines a standard way to access the suppressed exceptions.
 */
abstract class ThrowableSuppressor {
    private object SuppressionReflection {

        val addSuppressedMethod: Method? = Throwable::class.java.methods.find {
            it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java
        }

        @Suppress("unused")
        val getSuppressedMethod: Method? = Throwable::class.java.methods.find {
            it.name == "getSuppressed"
        }
    }

    open fun createBuilder(): RandomSource {
        return DefaultRandomSource()
    }

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // When the lookup found no matching method, the call is skipped and nothing is recorded.
        SuppressionReflection.addSuppressedMethod?.invoke(cause, exception)
    }
}
