/*
 * Runnable that delivers one measurement information record to the peripheral's listener along
 * with its status, its index and the total count, all fixed when the task is built.
 */
package jp.co.synonor.comm.ble;

final class MeasurementInformationTask implements Runnable {
    private TNTBLEPeripheral peripheral;
    private int status;
    private TNTMeasurementInformation information;
    private int index;
    private int total;

    MeasurementInformationTask(TNTBLEPeripheral tntblePeripheral, int status, TNTMeasurementInformation information, int index, int total) {
        peripheral = tntblePeripheral;
        this.status = status;
        this.information = information;
        this.index = index;
        this.total = total;
    }

    @Override
    public final void run() {
        peripheral.listener.onMeasurementInformationRetrieved(peripheral, status, information, index, total);
    }
}
