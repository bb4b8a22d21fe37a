/*
 * Runnable that requests a remote RSSI read, doing nothing if the peripheral's GATT is null; the
 * result is not handled here.
 */
package jp.co.synonor.comm.ble;

final class RssiReadTask implements Runnable {
    private TNTBLEPeripheral peripheral;

    RssiReadTask(TNTBLEPeripheral tntblePeripheral) {
        peripheral = tntblePeripheral;
    }

    @Override
    public final void run() {
        peripheral.pendingTasks.remove(this);
        if (peripheral.bluetoothGatt != null) {
            peripheral.bluetoothGatt.readRemoteRssi();
        }
    }
}
