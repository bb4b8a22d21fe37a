/*
 * A session is a Leg that also exposes its request Callback.
 */
package app.session;

import app.descriptors.Leg;

import app.callback.Callback;

public interface Session extends Leg {
    Callback getRequest();
}
