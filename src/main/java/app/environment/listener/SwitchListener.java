/*
 * EnvListener callback that reports a changed boolean switch status.
 */
package app.environment.listener;

public interface SwitchListener extends EnvListener {
    /**
     * 状態変化通知
     */
    public void onSwitchChanged(boolean status);
}
