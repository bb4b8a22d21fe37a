/*
 * Connection listener that turns connect, disconnect and failure events into manager state
 * changes, log updates and calls to the manager's listener. Those calls are posted through
 * callbackHandler when one is set and made directly otherwise.
 */
package jp.co.synonor.comm.ble;

final class PeripheralCallback implements TNTBLEPeripheral.GattEventListener {
    final TNTBLEManager manager;

    @Override
    public final void onFailed(int errorCode) {
        // The peripheral is torn down with false before the failure is reported with the same
        // code.
        manager.disconnectPeripheral(false);
        manager.failConnection(errorCode);
    }

    @Override
    public final void onDisconnected(TNTBLEPeripheral p, int e) {
        // Falls back to the entry at the end of the log when getCurrentEntry returns null. An empty
        // log leaves lastEntry null.
        LogEntry lastEntry = manager.log.getCurrentEntry();
        if (lastEntry == null && manager.log.getEntryCount() > 0) {
            lastEntry = manager.log.getEntry(manager.log.getEntryCount() - 1);
        }

        // Disconnect is sent only when the last logged operation is not already labelled
        // disconnect, so a requested disconnect is not issued twice.
        if (lastEntry == null || !lastEntry.getLabel().equals("disconnect")) {
            p.disconnect();
        }

        manager.disconnectPeripheral(false);
        if (manager.listener != null) {
            if (manager.callbackHandler != null) {
                manager.callbackHandler.post(new DisconnectedTask(this, p, e));
            } else {
                manager.listener.onTNTBLEPeripheralDisconnected(manager, p, e);
            }
        }
    }

    @Override
    public final void onConnected(TNTBLEPeripheral peripheral, TNTDeviceInformation deviceInformation) {
        manager.setState(1);
        // Needs an open log entry here; it is tagged with the callback name and closed as success.
        manager.log.getCurrentEntry().setCallbackName("onTNTBLEPeripheralConnected");
        manager.log.endEntry("success", true);
        if (manager.listener != null) {
            if (manager.callbackHandler != null) {
                manager.callbackHandler.post(new ConnectedTask(this, peripheral, deviceInformation));
            } else {
                manager.listener.onTNTBLEPeripheralConnected(manager, peripheral, deviceInformation);
            }
        }
    }

    PeripheralCallback(TNTBLEManager manager) {
        this.manager = manager;
    }
}
