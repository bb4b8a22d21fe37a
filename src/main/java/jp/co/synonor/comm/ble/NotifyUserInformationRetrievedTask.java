/*
 * Wraps a user-information-retrieved callback as a Runnable. The constructor stores code in status
 * and status in code, and run passes status and then code. The listener therefore gets the third
 * and fourth constructor arguments in the order given.
 */
package jp.co.synonor.comm.ble;

final class NotifyUserInformationRetrievedTask implements Runnable {

    private int                      code;

    private TNTUserInformation       information;

    private TNTBLEPeripheral         peripheral;

    private int                      status;

    NotifyUserInformationRetrievedTask(TNTBLEPeripheral peripheral, TNTUserInformation information, int code, int status) {
        this.peripheral = peripheral;
        this.information = information;
        this.status = code;
        this.code = status;
    }

    @Override
    public final void run() {
        this.peripheral.listener.onUserInformationRetrieved(this.peripheral, this.information, this.status, this.code);
    }

}
