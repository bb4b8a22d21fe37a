/*
 * Handles the end of a peripheral's message sequence. Every outcome first clears the sequence.
 * Cancel reports failure code 5, and failure passes the sequence id on as the failure code.
 * Completion keeps the device information, records it in the operation log, tries to set the
 * device alias to the model name, marks the peripheral connected with 2, and only then notifies
 * the connection listener.
 */
package jp.co.synonor.comm.ble;

import jp.co.synonor.comm.ble.logging.Logger2;

final class PeripheralSequenceListener implements
		TNTBLEMessageSequence.TNTBLEMessageSequenceListener {
	private TNTBLEPeripheral peripheral;
	
	PeripheralSequenceListener(TNTBLEPeripheral peripheral) {
		this.peripheral = peripheral;
	}

	@Override
	public final void onSequenceCanceled(int sequenceId) {
		TNTBLEPeripheral.clearMessageSequence(this.peripheral, null);
		TNTBLEPeripheral.dispatchFailure(this.peripheral, 5);
	}

	@Override
	public final void onSequenceComplete(int sequenceId) {
		// The cast assumes the finished sequence is a TNTSyncSequence. It must run before
		// clearMessageSequence clears it.
		this.peripheral.deviceInformation = ((TNTSyncSequence) this.peripheral.messageSequence)
				.getDeviceInformation();
		TNTBLEPeripheral.clearMessageSequence(this.peripheral, null);

		this.peripheral.operationLog.setDeviceInfo(this.peripheral.deviceInformation);
		// setDeviceAlias also returns false when the model name already equals the device name, so
		// the second log message covers both cases.
		if (this.peripheral.deviceInformation != null) {
			Logger2.log(BtUtil.setDeviceAlias(this.peripheral.device,
					this.peripheral.deviceInformation.getModelName()) ?
					("updated device alias to " + this.peripheral.deviceInformation.getModelName()) :
					"failed to update BLE device alias(or no need to update)");
		}
		// markConnected runs before the listener is called, so onConnected comes after the state
		// change.
		TNTBLEPeripheral.markConnected(this.peripheral, 2);

		// complete sync
		if (this.peripheral.connectionListener != null) {
			this.peripheral.connectionListener.onConnected(
					this.peripheral,
					this.peripheral.deviceInformation);
		}
	}

	@Override
	public final void onSequenceFailed(int sequenceId) {
		TNTBLEPeripheral.clearMessageSequence(this.peripheral, null);
		TNTBLEPeripheral.dispatchFailure(this.peripheral, sequenceId);
	}
}
