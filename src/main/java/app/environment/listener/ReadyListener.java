/*
 * EnvListener callback with one no-argument ready notification.
 */
package app.environment.listener;

public interface ReadyListener extends EnvListener {
    public void onReady();
}
