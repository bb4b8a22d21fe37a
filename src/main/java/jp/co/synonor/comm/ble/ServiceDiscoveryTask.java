/*
 * Runnable that starts service discovery on the captured GATT and, on success, marks the
 * peripheral DISCOVERING and logs the start; a refused call dispatches failure code 5. It neither
 * checks peripheral state nor leaves a pending list.
 */
package jp.co.synonor.comm.ble;

import android.bluetooth.BluetoothGatt;

final class ServiceDiscoveryTask implements Runnable {
    private TNTBLEPeripheral peripheral;
    private BluetoothGatt gatt;

    ServiceDiscoveryTask(TNTBLEPeripheral tntblePeripheral, BluetoothGatt bluetoothGatt) {
        peripheral = tntblePeripheral;
        gatt = bluetoothGatt;
    }

    @Override
    public final void run() {
        if (gatt.discoverServices()) {
            peripheral.connectionState = TNTBLEPeripheral.ConnectionState.DISCOVERING;
            peripheral.operationLog.startEntry("discoverService", System.currentTimeMillis());
        } else {
            TNTBLEPeripheral.dispatchFailure(peripheral, 5);
        }
    }
}
