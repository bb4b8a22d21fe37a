/*
 * Scan callback for the manager's LE scanner that routes results by manager state and stops
 * scanning on error. Events arriving while the scanner's scanning flag is false are dropped.
 */
package jp.co.synonor.comm.ble;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import jp.co.synonor.comm.ble.logging.Logger2;

final class ScanResultCallback extends ScanCallback {
    private TNTBLEManager.LeScanner owner;

    ScanResultCallback(TNTBLEManager.LeScanner leScanner) {
        super();
        owner = leScanner;
    }

    @Override
    public final void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);

        Logger2.warn("errorCode = " + errorCode);

        if (owner.scanning) {
            owner.manager.stopScanner();

            // In state 4 an error is reported as an ignored discovery with code 4, and the state
            // is reset to 1 only if a listener exists; in any other state it becomes a connection
            // failure with code 4.
            if (owner.manager.state == 4) {
                if (owner.manager.listener != null) {
                    owner.manager.setState(1);
                    owner.manager.listener.onTNTBLEPeripheralDiscoverIgnored(owner.manager, 4);
                }
            } else {
                owner.manager.setState(1);
                owner.manager.failConnection(4);
            }
        }
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);

        if (owner.scanning) {
            // State 4 passes the RSSI as well; other states give onDeviceFound only the device and
            // raw scan record.
            if (owner.manager.state == 4) {
                owner.manager.onScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
            } else {
                owner.manager.onDeviceFound(result.getDevice(), result.getScanRecord().getBytes());
            }
        }
    }
}
