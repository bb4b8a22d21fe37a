/*
 * Standalone callback for a boolean toggle state; it does not extend EnvListener.
 */
package app.environment.listener;

public interface ToggleListener {
    void onToggled(boolean state);
}
