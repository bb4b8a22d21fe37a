/*
 * Runnable that starts GATT service discovery on the captured BluetoothGatt, logging the start on
 * success and dispatching failure code 5 if the call is refused.
 */
package jp.co.synonor.comm.ble;

import android.bluetooth.BluetoothGatt;
import jp.co.synonor.comm.ble.logging.Logger2;

final class DiscoverServicesTask implements Runnable {
    private TNTBLEPeripheral peripheral;
    private BluetoothGatt gatt;

    DiscoverServicesTask(TNTBLEPeripheral tntblePeripheral, BluetoothGatt bluetoothGatt) {
        peripheral = tntblePeripheral;
        gatt = bluetoothGatt;
    }

    @Override
    public final void run() {
        // Drops itself from the peripheral's pending tasks first, so it is no longer held there
        // whatever happens next.
        peripheral.pendingTasks.remove(this);
        // Discovery is only attempted while peripheral.gatt equals 2; otherwise the task does
        // nothing.
        if (peripheral.gatt == 2) {
            if (gatt.discoverServices()) {
                peripheral.operationLog.startEntry("discoverService", System.currentTimeMillis());
            } else {
                Logger2.info("failed to start discoverServices");
                TNTBLEPeripheral.dispatchFailure(peripheral, 5);
            }
        }
    }
}
