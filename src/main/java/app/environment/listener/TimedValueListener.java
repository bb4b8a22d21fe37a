/*
 * EnvListener callback that passes a long time together with an integer value.
 */
package app.environment.listener;

public interface TimedValueListener extends EnvListener {
    /**
     * 更新リスナー
     */
    void onTimedValue(long time, int value);
}
