/*
 * EnvListener callback with one no-argument prepared notification.
 */
package app.environment.listener;

public interface PreparedListener extends EnvListener {
    /**
     * 準備完了
     */
    void onPrepared();
}
