/*
 * EnvListener callback with a single no-argument availability notification.
 */
package app.environment.listener;

public interface AvailabilityListener extends EnvListener {
    public void onAvailable();
}
