/*
 * EnvListener callback pair that signals a start and a stop, both without arguments.
 */
package app.environment.listener;

/**
 * 開始停止
 */
public interface StartStopListener extends EnvListener {
    /**
     * 開始
     */
    void onStart();

    void onStop();

}
