/*
 * Runnable that forwards a disconnection, with the peripheral and status given at construction, to
 * the listener of the owning callback's manager.
 */
package jp.co.synonor.comm.ble;

final class DisconnectedTask implements Runnable {
    private PeripheralCallback owner;
    private TNTBLEPeripheral peripheral;
    private int status;

    DisconnectedTask(PeripheralCallback peripheralCallback, TNTBLEPeripheral tntblePeripheral, int e) {
        owner = peripheralCallback;
        peripheral = tntblePeripheral;
        status = e;
    }

    @Override
    public final void run() {
        // Skipped when no listener is set at the time the task runs.
        if (owner.manager.listener != null) {
            owner.manager.listener.onTNTBLEPeripheralDisconnected(owner.manager, peripheral, status);
        }
    }
}
