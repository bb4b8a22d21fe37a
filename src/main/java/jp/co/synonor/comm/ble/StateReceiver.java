package jp.co.synonor.comm.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Follows the Bluetooth adapter for its manager: turned on, the manager becomes READY; turning
 * off or off, scanning stops and the manager becomes NOT_READY.
 */
final class StateReceiver extends BroadcastReceiver {
    private TNTBLEManager manager;

    StateReceiver(TNTBLEManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
            case BluetoothAdapter.STATE_ON:
                manager.setState(TNTBLEManager.TNTBLEManagerState.READY);
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
            case BluetoothAdapter.STATE_OFF:
                manager.stopScanner();
                manager.setState(TNTBLEManager.TNTBLEManagerState.NOT_READY);
                break;
            default:
                break;
        }
    }
}
