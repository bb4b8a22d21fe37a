/*
 * Runnable that delivers a connection-success event to the manager's listener, reaching that
 * manager through the owning PeripheralCallback when it runs.
 */
package jp.co.synonor.comm.ble;

final class ConnectedTask implements Runnable {
    private PeripheralCallback owner;
    private TNTBLEPeripheral peripheral;
    private TNTDeviceInformation information;

    ConnectedTask(PeripheralCallback peripheralCallback, TNTBLEPeripheral tntblePeripheral, TNTDeviceInformation deviceInformation) {
        owner = peripheralCallback;
        peripheral = tntblePeripheral;
        information = deviceInformation;
    }

    @Override
    public final void run() {
        // The listener is checked at run time, so one cleared after posting gets no call.
        if (owner.manager.listener != null) {
            owner.manager.listener.onTNTBLEPeripheralConnected(owner.manager, peripheral, information);
        }
    }
}
