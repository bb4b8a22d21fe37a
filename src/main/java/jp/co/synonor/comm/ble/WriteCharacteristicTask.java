/*
 * Writes one data block to the peripheral's writer characteristic on whatever thread runs the
 * task. run first removes itself from the peripheral's pendingTasks list, so a later cancel does
 * not try to withdraw it.
 */
package jp.co.synonor.comm.ble;

final class WriteCharacteristicTask implements Runnable {

    private byte[]           data;

    private TNTBLEPeripheral peripheral;

    WriteCharacteristicTask(TNTBLEPeripheral peripheral, byte[] data) {
        this.peripheral = peripheral;
        this.data = data;
    }

    @Override
    public final void run() {
        this.peripheral.pendingTasks.remove(this);
        // The GATT write is attempted only when setValue returns true.
        if (!this.peripheral.writer.setValue(this.data) || !this.peripheral.bluetoothGatt.writeCharacteristic(this.peripheral.writer)) {
            if (this.peripheral.messageSequence != null) {
                TNTBLEMessageSequence sequence = this.peripheral.messageSequence;
                TNTBLEMessage message = this.peripheral.currentMessage;
            }
        }
    }

}
