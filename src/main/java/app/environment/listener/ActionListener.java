/*
 * Callback interface, an EnvListener, that receives a recorded action with its mode, status, user
 * and action.
 */
package app.environment.listener;

public interface ActionListener extends EnvListener {
    /**
     * アクション記録受信
     */
    public void onActionRecorded(int mode, String statusAction, String user, String action);
}
