package jp.co.synonor.comm.ble;

/**
 * Runnable that writes one byte buffer to the peripheral's characteristic on whichever handler it
 * is posted to.
 */
final class WriteCharacteristicTask implements Runnable {

    private byte[]           data;

    private TNTBLEPeripheral peripheral;

    WriteCharacteristicTask(TNTBLEPeripheral peripheral, byte[] data) {
        this.peripheral = peripheral;
        this.data = data;
    }

    @Override
    public final void run() {
        // Removes itself first, because removeCallbacks cannot stop a task that has already
        // started running.
        this.peripheral.pendingTasks.remove(this);
        if (!this.peripheral.characteristic.setValue(this.data) || !this.peripheral.gatt.writeCharacteristic(this.peripheral.characteristic)) {
            if (this.peripheral.sequence != null) {
                TNTBLEMessageSequence sequence = this.peripheral.sequence;
                TNTBLEMessage message = this.peripheral.currentMessage;
            }
        }
    }

}
