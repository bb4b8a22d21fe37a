/*
 * Abstract base that implements Callback and adds no members of its own.
 */
package app.listener;

import app.callback.Callback;

public abstract class AbstractListener implements Callback {
}
