/*
 * EnvListener callback that reports a changed time as a long.
 */
package app.environment.listener;

public interface TimeListener extends EnvListener {
    /**
     * 時間変化通知
     */
    void onTimeChanged(long time);
}
