package app.environment.listener;

/**
 * Flag受信更新
 */
public interface FlagListener extends EnvListener {
    /**
     * Flag受信
     */
    void onFlagChanged(boolean flag);
}
