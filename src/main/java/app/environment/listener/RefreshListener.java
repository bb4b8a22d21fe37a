/*
 * EnvListener callback with one no-argument refresh notification.
 */
package app.environment.listener;

public interface RefreshListener extends EnvListener {
    void onRefresh();
}
