package app.coroutine;

import app.scope.Scope;

/**
 * Anything that can expose a Scope. Resolver builds on this.
 */
public interface ContextHolder {
    Scope getScope();
}
