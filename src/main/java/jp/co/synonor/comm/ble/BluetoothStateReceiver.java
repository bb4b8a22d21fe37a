package jp.co.synonor.comm.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BluetoothStateReceiver extends BroadcastReceiver {
    private TNTBLEPeripheral peripheral;

    BluetoothStateReceiver(TNTBLEPeripheral tntblePeripheral) {
        peripheral = tntblePeripheral;
    }

    /**
     * Passes every broadcast to dispatchBondStateChanged for its peripheral. This receiver does no
     * filtering itself.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        TNTBLEPeripheral.dispatchBondStateChanged(peripheral, context, intent);
    }
}
