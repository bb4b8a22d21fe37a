/*
 * Static facade whose four methods each pass their arguments unchanged to the like-named
 * CoroutineBuilders method and return its DirectCoroutineHost, adding no checks or logic of their
 * own.
 */
package app.coroutine;

import java.util.List;

import app.scope.Scope;
import reflect.model.ReflectClass;
import reflect.model.ReflectType;

public abstract class CoroutineFactories {
    /**
     * params is a raw List and is handed on as is, with no element type enforced here.
     */
    public static final DirectCoroutineHost createWithParams(Scope scope, ReflectClass reflectClass, List params) {
        return CoroutineBuilders.withParams(scope, reflectClass, params);
    }

    public static final DirectCoroutineHost createLazy(Scope scope, ReflectType reflectType) {
        return CoroutineBuilders.lazy(scope, reflectType);
    }

    public static final DirectCoroutineHost createFromContext(ReflectClass reflectClass) {
        return CoroutineBuilders.fromContext(reflectClass);
    }

    public static final DirectCoroutineHost createEager(Scope scope, ReflectType reflectType) {
        return CoroutineBuilders.eager(scope, reflectType);
    }
}
