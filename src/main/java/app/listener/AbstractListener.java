package app.listener;

import common.Callback;

/**
 * Adds nothing to Callback; subclasses supply every method.
 */
public abstract class AbstractListener implements Callback {
}
