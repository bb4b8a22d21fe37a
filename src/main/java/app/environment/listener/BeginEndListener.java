package app.environment.listener;

/**
 * 開始・停止リスナー
 */
public interface BeginEndListener extends EnvListener {
    /**
     *開始
     */
    void onBegin();

    /**
     * 停止
     */
    void onEnd();
}
