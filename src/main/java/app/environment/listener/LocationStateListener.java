/*
 * EnvListener callback that reports location availability as a boolean.
 */
package app.environment.listener;

public interface LocationStateListener extends EnvListener {
    public void onLocationState(boolean available);
}
