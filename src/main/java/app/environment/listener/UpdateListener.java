/*
 * EnvListener callback with one no-argument update notification.
 */
package app.environment.listener;

public interface UpdateListener extends EnvListener {
    /**
     * 更新リスナー
     */
    public void onUpdated();
}
