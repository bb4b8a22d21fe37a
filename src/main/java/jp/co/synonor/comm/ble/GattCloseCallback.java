/*
 * Listener used while closing a peripheral: on failure or disconnection it clears the manager's
 * peripheral and sets the manager state, and connection events are ignored.
 */
package jp.co.synonor.comm.ble;

final class GattCloseCallback implements TNTBLEPeripheral.GattEventListener {
    private boolean stopLooper;
    private TNTBLEManager manager;

    @Override
    public final void onFailed(int errorCode) {
        manager.peripheral = null;
        // With stopLooper set, the worker looper is quit and state becomes 0; otherwise state
        // becomes 1.
        if (stopLooper) {
            manager.workerHandler.getLooper().quit();
            manager.setState(0);
        } else {
            manager.setState(1);
        }
    }

    @Override
    public final void onDisconnected(TNTBLEPeripheral p, int e) {
        manager.peripheral = null;
        // Same handling as onFailed.
        if (stopLooper) {
            manager.workerHandler.getLooper().quit();
            manager.setState(0);
        } else {
            manager.setState(1);
        }
    }

    @Override
    public final void onConnected(TNTBLEPeripheral tntblePeripheral, TNTDeviceInformation deviceInformation) {
    }

    GattCloseCallback(TNTBLEManager manager, boolean stopLooper) {
        this.manager = manager;
        this.stopLooper = stopLooper;
    }
}
