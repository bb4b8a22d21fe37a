/*
 * Wraps a disconnection-request callback as a Runnable that can be queued and run later. run
 * passes the peripheral, status and reason, in that order, to the listener held by the peripheral.
 */
package jp.co.synonor.comm.ble;

final class NotifyDisconnectionRequestedTask implements Runnable {

    private int                      reason;

    private int                      status;

    private TNTBLEPeripheral         peripheral;

    NotifyDisconnectionRequestedTask(TNTBLEPeripheral peripheral, int status, int reason) {
        this.peripheral = peripheral;
        this.status = status;
        this.reason = reason;
    }

    @Override
    public final void run() {
        this.peripheral.listener.onDisconnectionRequested(this.peripheral, this.status, this.reason);
    }

}
