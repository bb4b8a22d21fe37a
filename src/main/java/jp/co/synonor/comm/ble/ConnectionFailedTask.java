/*
 * Runnable that reports a failed connection with its stored error code to the manager's listener,
 * passing null as the peripheral.
 */
package jp.co.synonor.comm.ble;

final class ConnectionFailedTask implements Runnable {
    private TNTBLEManager manager;
    private int errorCode;

    ConnectionFailedTask(TNTBLEManager manager, int errorCode) {
        this.manager = manager;
        this.errorCode = errorCode;
    }

    @Override
    public final void run() {
        if (manager.listener != null) {
            manager.listener.onTNTBLEPeripheralConnectionFailed(manager, null, errorCode);
        }
    }
}
