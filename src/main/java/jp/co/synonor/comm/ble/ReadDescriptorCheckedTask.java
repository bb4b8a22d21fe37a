/*
 * Runnable that reads the peripheral's client configuration descriptor and dispatches failure code
 * 5 when the read cannot be started.
 */
package jp.co.synonor.comm.ble;

import jp.co.synonor.comm.ble.logging.Logger2;

final class ReadDescriptorCheckedTask implements Runnable {
    private TNTBLEPeripheral peripheral;

    ReadDescriptorCheckedTask(TNTBLEPeripheral tntblePeripheral) {
        peripheral = tntblePeripheral;
    }

    @Override
    public final void run() {
        peripheral.pendingTasks.remove(this);
        // Skipped without any report when bluetoothGatt is already null.
        if (peripheral.bluetoothGatt != null && !peripheral.bluetoothGatt.readDescriptor(peripheral.configDescriptor)) {
            Logger2.info("failed to read descriptor");
            TNTBLEPeripheral.dispatchFailure(peripheral, 5);
        }
    }
}
