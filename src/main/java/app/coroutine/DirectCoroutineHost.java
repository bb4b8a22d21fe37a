package app.coroutine;

import app.state.StateContext;

/**
 * Redeclares getContext with the same return type, so the contract is unchanged.
 */
public interface DirectCoroutineHost extends CoroutineHost {
    @Override
    StateContext getContext();
}
