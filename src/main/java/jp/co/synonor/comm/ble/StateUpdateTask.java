/*
 * Runnable that reports the manager's state, as read when the task runs, to the listener if one is
 * set.
 */
package jp.co.synonor.comm.ble;

final class StateUpdateTask implements Runnable {
    private TNTBLEManager manager;

    StateUpdateTask(TNTBLEManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        if (manager.listener != null) {
            manager.listener.onTNTBLEManagerStateUpdated(manager.state);
        }
    }
}
