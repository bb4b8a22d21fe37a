/*
 * Wraps a user-information-saved callback as a Runnable. run hands the peripheral, the information
 * object, the status and the code to the listener held by the peripheral, in the order the
 * constructor received them.
 */
package jp.co.synonor.comm.ble;

final class NotifyUserInformationSavedTask implements Runnable {

    private int                      code;

    private TNTUserInformation       information;

    private TNTBLEPeripheral         peripheral;

    private int                      status;

    NotifyUserInformationSavedTask(TNTBLEPeripheral peripheral, TNTUserInformation information, int status, int code) {
        this.peripheral = peripheral;
        this.information = information;
        this.status = status;
        this.code = code;
    }

    @Override
    public final void run() {
        this.peripheral.listener.onUserInformationSaved(this.peripheral, this.information, this.status, this.code);
    }

}
