/*
 * Resolves an object from a host and a string id, and also exposes a SerializersModule scope.
 */
package app.coroutine;

public interface Resolver extends ContextHolder {
    Object resolve(CoroutineHost host, String id);
}
