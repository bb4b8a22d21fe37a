/*
 * EnvListener callback with one no-argument completion notification.
 */
package app.environment.listener;

public interface CompletionListener extends EnvListener {
    /**
     * 完了通知
     */
    void onComplete();
}
