/*
 * Receives a single onTriggered call each time a shake detector fires.
 */
package app.shake;

public interface ShakeListener {
    void onTriggered();
}
