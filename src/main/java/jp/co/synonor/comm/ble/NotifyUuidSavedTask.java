/*
 * Wraps a UUID-saved callback as a Runnable. run passes the peripheral, the slot index, the status
 * and the code, in constructor order, to the listener held by the peripheral.
 */
package jp.co.synonor.comm.ble;

final class NotifyUuidSavedTask implements Runnable {

    private int                      code;

    private int                      index;

    private TNTBLEPeripheral         peripheral;

    private int                      status;

    NotifyUuidSavedTask(TNTBLEPeripheral peripheral, int index, int status, int code) {
        this.peripheral = peripheral;
        this.index = index;
        this.status = status;
        this.code = code;
    }

    @Override
    public final void run() {
        this.peripheral.listener.onUUIDSaved(this.peripheral, this.index, this.status, this.code);
    }

}
