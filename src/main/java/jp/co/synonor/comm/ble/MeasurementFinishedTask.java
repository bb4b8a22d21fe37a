/*
 * Runnable that reports the end of a measurement, carrying the status and value given at
 * construction, to the peripheral's listener.
 */
package jp.co.synonor.comm.ble;

final class MeasurementFinishedTask implements Runnable {
    private TNTBLEPeripheral peripheral;
    private int status;
    private int value;

    MeasurementFinishedTask(TNTBLEPeripheral tntblePeripheral, int status, int value) {
        peripheral = tntblePeripheral;
        this.status = status;
        this.value = value;
    }

    @Override
    public final void run() {
        peripheral.listener.onMeasurementFinished(peripheral, status, value);
    }
}
