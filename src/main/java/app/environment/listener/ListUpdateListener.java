/*
 * EnvListener callback that receives an updated list along with a long time value.
 */
package app.environment.listener;

import java.util.List;

public interface ListUpdateListener extends EnvListener {
    /**
     * 更新通知
     */
    void onListUpdated(List list, long time);
}
