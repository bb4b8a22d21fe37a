/*
 * Runnable that turns on notifications for the peripheral's reader characteristic: it enables them
 * locally, then writes the enable value to the reader's client configuration descriptor. Any step
 * that fails ends in failure code 5.
 */
package jp.co.synonor.comm.ble;

import android.bluetooth.BluetoothGattDescriptor;
import jp.co.synonor.comm.ble.logging.Logger2;

final class EnableNotificationTask implements Runnable {
    private TNTBLEPeripheral peripheral;

    EnableNotificationTask(TNTBLEPeripheral tntblePeripheral) {
        peripheral = tntblePeripheral;
    }

    @Override
    public final void run() {
        peripheral.pendingTasks.remove(this);
        if (peripheral.bluetoothGatt.setCharacteristicNotification(peripheral.reader, true)) {
            // The found descriptor is kept on the peripheral, where the descriptor read tasks
            // later use it.
            peripheral.configDescriptor = peripheral.reader.getDescriptor(TNTBLEPeripheral.CLIENT_CONFIG_UUID);
            String msg;
            if (peripheral.configDescriptor != null) {
                peripheral.configDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (peripheral.bluetoothGatt.writeDescriptor(peripheral.configDescriptor)) {
                    // Only the path that starts the write returns early; every other path falls
                    // through to the failure dispatch.
                    return;
                }

                msg = "failed to write descriptor";
            } else {
                msg = "desc not found";
            }

            Logger2.info(msg);
        }

        // Also reached when enabling notification fails, in which case nothing is logged.
        TNTBLEPeripheral.dispatchFailure(peripheral, 5);
    }
}
