/*
 * EnvListener callback that reports a changed integer code.
 */
package app.environment.listener;

public interface CodeListener extends EnvListener {
    /**
     * 通知
     */
    void onCodeChanged(int code);
}
