/*
 * EnvListener callback that reports a changed integer status.
 */
package app.environment.listener;

public interface StatusListener extends EnvListener {
    /**
     * 状態変化通知
     */
    void onStatusChanged(int status);
}
