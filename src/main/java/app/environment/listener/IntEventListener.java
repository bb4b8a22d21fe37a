/*
 * EnvListener callback that passes a single integer value.
 */
package app.environment.listener;

public interface IntEventListener extends EnvListener {
    /**
     * 通知
     */
    void onIntEvent(int value);
}
