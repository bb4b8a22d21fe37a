package jp.co.synonor.comm.ble;

import jp.co.synonor.comm.ble.logging.Logger2;

final class ReadDescriptorTask implements Runnable {
    private TNTBLEPeripheral peripheral;

    ReadDescriptorTask(TNTBLEPeripheral tntblePeripheral) {
        peripheral = tntblePeripheral;
    }

    /**
     * Reads peripheral.configDescriptor as it is when this runs. gatt must be non-null, and a refused
     * read reports error 5.
     */
    @Override
    public final void run() {
        peripheral.pendingTasks.remove(this);
        if (!peripheral.bluetoothGatt.readDescriptor(peripheral.configDescriptor)) {
            Logger2.info("failed to read descriptor");
            TNTBLEPeripheral.dispatchFailure(peripheral, 5);
        }
    }
}
