/*
 * Connects to a found device. The task removes itself from the manager's pending tasks and stops
 * scanning. It then builds a new peripheral from the manager's context, worker handler, mode and
 * log, stores it on the manager, attaches the manager's listener and connects with the application
 * UUID.
 */
package jp.co.synonor.comm.ble;

import android.bluetooth.BluetoothDevice;

final class PeripheralConnectTask
    implements Runnable
{
    private BluetoothDevice device;
    private TNTBLEManager manager;

    @Override
    public final void run(){
        manager.pendingTasks.remove(this);
        manager.stopScanner();
        manager.peripheral = new TNTBLEPeripheral(manager.context, manager, manager.workerHandler, device, manager.mode, manager.log);
        manager.peripheral.setConnectionListener(manager.peripheralListener);
        manager.peripheral.connect(manager.applicationUuid);
    }

    PeripheralConnectTask(TNTBLEManager manager, BluetoothDevice device){
        this.manager = manager;
        this.device = device;
    }
}
