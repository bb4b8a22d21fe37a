/*
 * Runnable that passes a measurement count result, with the status, count and extra value captured
 * at construction, to the peripheral's listener.
 */
package jp.co.synonor.comm.ble;

final class MeasurementCountTask implements Runnable {
    private TNTBLEPeripheral peripheral;
    private int status;
    private int count;
    private int extra;

    MeasurementCountTask(TNTBLEPeripheral tntblePeripheral, int status, int count, int extra) {
        peripheral = tntblePeripheral;
        this.status = status;
        this.count = count;
        this.extra = extra;
    }

    @Override
    public final void run() {
        peripheral.listener.onMeasurementCountRetrieved(peripheral, status, count, extra);
    }
}
