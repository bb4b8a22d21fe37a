package jp.co.synonor.comm.ble;

final class RssiUpdateTask implements Runnable {
    private TNTBLEPeripheral peripheral;

    RssiUpdateTask(TNTBLEPeripheral tntblePeripheral) {
        peripheral = tntblePeripheral;
    }

    /**
     * Reports the RSSI stored by the last read.
     */
    @Override
    public final void run() {
        peripheral.listener.onRssiUpdated(peripheral, peripheral.getRssi());
    }
}
