/*
 * Runnable that asks the peripheral's GATT to read its client configuration descriptor again,
 * ignoring whether the request is accepted.
 */
package jp.co.synonor.comm.ble;

final class ReadDescriptorRetryTask implements Runnable {
    private TNTBLEPeripheral peripheral;

    ReadDescriptorRetryTask(TNTBLEPeripheral tntblePeripheral) {
        peripheral = tntblePeripheral;
    }

    @Override
    public final void run() {
        peripheral.pendingTasks.remove(this);
        peripheral.bluetoothGatt.readDescriptor(peripheral.configDescriptor);
    }
}
