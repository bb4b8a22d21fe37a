/*
 * EnvListener callback with one no-argument finished notification.
 */
package app.environment.listener;

/**
 * 完了通知
 */
public interface FinishedListener extends EnvListener {
    void onFinished();
}
