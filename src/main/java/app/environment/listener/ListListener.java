package app.environment.listener;

import java.util.List;

/**
 * List受信更新
 */
public interface ListListener extends EnvListener {
    /**
     * List受信
     */
    void onListReceived(List list);
}
