/*
 * EnvListener callback that reports a new boolean enabled state.
 */
package app.environment.listener;

public interface EnabledListener extends EnvListener {
    /**
     * 状態変化通知
     */
    void onEnabledChanged(boolean enabled);
}
