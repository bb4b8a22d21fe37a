/*
 * EnvListener callback that reports a changed integer count.
 */
package app.environment.listener;

public interface CountListener extends EnvListener {
    /**
     * 数値通知
     */
    void onCountChanged(int count);
}
