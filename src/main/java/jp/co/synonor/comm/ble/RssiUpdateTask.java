package jp.co.synonor.comm.ble;

final class RssiUpdateTask implements Runnable {
    private TNTBLEPeripheral peripheral;

    RssiUpdateTask(TNTBLEPeripheral tntblePeripheral) {
        peripheral = tntblePeripheral;
    }

    /**
     * Always reports an RSSI of -1 rather than a value read from the device.
     */
    @Override
    public final void run() {
        peripheral.listener.onRssiUpdated(peripheral, -1);
    }
}
