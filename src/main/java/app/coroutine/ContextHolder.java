/*
 * Declares access to a SerializersModule, returned as the scope.
 */
package app.coroutine;

import kotlinx.serialization.modules.SerializersModule;

public interface ContextHolder {
    SerializersModule getScope();
}
