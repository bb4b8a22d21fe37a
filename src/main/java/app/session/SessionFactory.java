/*
 * Builds a Session that is tied to the given Callback.
 */
package app.session;

import app.callback.Callback;

public interface SessionFactory {
    Session createSession(Callback callback);
}
