/*
 * A one-shot task that starts the GATT connection for a peripheral. It removes itself from the
 * peripheral's pending tasks, connects with autoConnect false, and opens a "connectGatt" entry in
 * the operation log.
 */
package jp.co.synonor.comm.ble;

final class ConnectRunnable implements Runnable {
	private TNTBLEPeripheral peripheral;

	ConnectRunnable(TNTBLEPeripheral peripheral) {
		this.peripheral = peripheral;
	}

	@Override
	public final void run() {
		this.peripheral.pendingTasks.remove(this);

		this.peripheral.device.getName();
		this.peripheral.device.getAddress();

		this.peripheral.bluetoothGatt = this.peripheral.device.connectGatt(
				this.peripheral.context, false, this.peripheral.gattCallback);
		this.peripheral.operationLog.startEntry("connectGatt",
				System.currentTimeMillis());
	}
}
