package app.environment.listener;

/**
 * 通知リスナー
 */
public interface SignalListener extends EnvListener {
    /**
     * 通知
     */
    void onSignal();
}
