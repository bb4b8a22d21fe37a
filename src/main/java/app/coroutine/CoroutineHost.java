package app.coroutine;

import app.state.StateContext;
import serialization.encoding.Identifiable;

/**
 * Exposes a StateContext and executes work for an Identifiable.
 */
public interface CoroutineHost {
    StateContext getContext();

    Object execute(Identifiable identifiable);
}
