/*
 * Connects one TNTBLEPeripheral to Android's GATT callbacks. Characteristic changes,
 * characteristic writes, connection changes, descriptor reads and RSSI reads go to static dispatch
 * helpers on TNTBLEPeripheral, with the peripheral as the first argument. Descriptor writes and
 * service discovery call instance methods on the peripheral instead. The callback has no state of
 * its own beyond the peripheral it was created for, so each peripheral needs its own instance.
 */
package jp.co.synonor.comm.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Forwards every GATT callback to the peripheral. On callbacks that carry a status, a non-success
 * status is logged and sendOperationLog runs first. The matching handler still runs afterwards
 * with the same status, so handlers must tolerate failed operations.
 */
final class PeripheralGattCallback extends BluetoothGattCallback {
	private TNTBLEPeripheral peripheral;
	
	PeripheralGattCallback(TNTBLEPeripheral peripheral) {
		this.peripheral = peripheral;
	}

	/**
	 * This callback has no status, so nothing is logged before dispatch.
	 */
	@Override
	public final void onCharacteristicChanged(
			BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		TNTBLEPeripheral.dispatchCharacteristicChanged(this.peripheral, gatt, characteristic);
	}

	@Override
	public final void onCharacteristicWrite(
			BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic,
			int status) {
		if(status != BluetoothGatt.GATT_SUCCESS){
			TNTBLEPeripheral peripheral = this.peripheral;
			// The status text is set before sendOperationLog, so the log that is sent carries this
			// failure and its numeric code.
			peripheral.operationLog.setStatusText("[onCharacteristicWrite] BluetoothGatt status is not GAT_SUCCESS (status: " + status + ")");
			peripheral.sendOperationLog();
		}
		TNTBLEPeripheral.dispatchCharacteristicWrite(this.peripheral, gatt, characteristic, status);
	}

	/**
	 * Connection changes also bypass sendOperationLog, and the raw status goes straight to the
	 * handler.
	 */
	@Override
	public final void onConnectionStateChange(
			BluetoothGatt gatt,
			int status,
			int newState) {
		TNTBLEPeripheral.dispatchConnectionStateChange(this.peripheral, gatt, status, newState);
	}

	@Override
	public final void onDescriptorRead(
			BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor,
			int status) {
		if(status != BluetoothGatt.GATT_SUCCESS){
			TNTBLEPeripheral peripheral = this.peripheral;
			peripheral.operationLog.setStatusText("[onDescriptorRead] BluetoothGatt status is not GAT_SUCCESS (status: " + status + ")");
			peripheral.sendOperationLog();
		}
		TNTBLEPeripheral.dispatchDescriptorRead(this.peripheral, gatt, descriptor, status);
	}
	
	@Override
	public final void onDescriptorWrite(
			BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor,
			int status) {
		if(status != BluetoothGatt.GATT_SUCCESS){
			TNTBLEPeripheral peripheral = this.peripheral;
			peripheral.operationLog.setStatusText("[onDescriptorWrite] BluetoothGatt status is not GAT_SUCCESS (status: " + status + ")");
			peripheral.sendOperationLog();
		}
		// Unlike the other callbacks, a descriptor write goes to an instance method rather than a
		// static dispatch helper.
		this.peripheral.onDescriptorWritten(gatt, descriptor, status);
	}

	@Override
	public final void onReadRemoteRssi(
			BluetoothGatt gatt,
			int rssi,
			int status) {
		if(status != BluetoothGatt.GATT_SUCCESS){
			TNTBLEPeripheral peripheral = this.peripheral;
			peripheral.operationLog.setStatusText("[onReadRemoteRssi] BluetoothGatt status is not GAT_SUCCESS (status: " + status + ")");
			peripheral.sendOperationLog();
		}
		TNTBLEPeripheral.dispatchRssiRead(this.peripheral, gatt, rssi, status);
	}

	@Override
	public final void onServicesDiscovered(
			BluetoothGatt gatt,
			int status) {
		if(status != BluetoothGatt.GATT_SUCCESS){
			TNTBLEPeripheral peripheral = this.peripheral;
			peripheral.operationLog.setStatusText("[onServicesDiscovered] BluetoothGatt status is not GAT_SUCCESS (status: " + status + ")");
			peripheral.sendOperationLog();
		}
		// Service discovery also goes to an instance method, and it receives the status even when
		// that status shows a failure.
		this.peripheral.onServicesDiscovered(gatt, status);
	}
}
