package jp.co.synonor.comm.ble;

import jp.co.synonor.comm.ble.logging.Logger2;

final class ReadDescriptorTask implements Runnable {
    private TNTBLEPeripheral peripheral;

    ReadDescriptorTask(TNTBLEPeripheral tntblePeripheral) {
        peripheral = tntblePeripheral;
    }

    /**
     * Reads peripheral.descriptor as it is when this runs. gatt must be non-null, and a refused
     * read reports error 5.
     */
    @Override
    public final void run() {
        peripheral.pendingTasks.remove(this);
        if (!peripheral.gatt.readDescriptor(peripheral.descriptor)) {
            Logger2.info("failed to read descriptor");
            TNTBLEPeripheral.reportError(peripheral, 5);
        }
    }
}
