/*
 * Runnable that starts a write of one GATT descriptor and, if the write cannot be started, logs it
 * and dispatches failure code 5 on the peripheral.
 */
package jp.co.synonor.comm.ble;

import android.bluetooth.BluetoothGattDescriptor;
import jp.co.synonor.comm.ble.logging.Logger2;

final class WriteDescriptorTask implements Runnable {
    private TNTBLEPeripheral peripheral;
    private BluetoothGattDescriptor descriptor;

    WriteDescriptorTask(TNTBLEPeripheral tntblePeripheral, BluetoothGattDescriptor bluetoothGattDescriptor) {
        peripheral = tntblePeripheral;
        descriptor = bluetoothGattDescriptor;
    }

    /**
     * Writes the descriptor captured at construction, not peripheral.configDescriptor. gatt must be
     * non-null when this runs.
     */
    @Override
    public final void run() {
        // Drops itself from the pending list before writing, so it is gone from that list even
        // when the write fails.
        peripheral.pendingTasks.remove(this);
        if (!peripheral.bluetoothGatt.writeDescriptor(descriptor)) {
            Logger2.info("failed to write descriptor");
            TNTBLEPeripheral.dispatchFailure(peripheral, 5);
        }
    }
}
