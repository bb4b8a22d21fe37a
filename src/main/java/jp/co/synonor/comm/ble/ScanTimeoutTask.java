/*
 * Runnable that retries a timed-out scan by stopping and restarting the manager's scanner, after
 * dropping itself from the manager's pending tasks.
 */
package jp.co.synonor.comm.ble;

import jp.co.synonor.comm.ble.logging.Logger2;

final class ScanTimeoutTask implements Runnable {
    private TNTBLEManager manager;

    ScanTimeoutTask(TNTBLEManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        manager.pendingTasks.remove(this);
        Logger2.info("LeScan timed out. retry");
        manager.stopScanner();
        manager.startScanner();
    }
}
