/*
 * Receives the results of sending info for a peripheral and takes no action on any result.
 */
package jp.co.synonor.comm.ble;

final class InfoSentListener implements
		TNTInsightClient.OnInfoSentListener {
	private TNTBLEPeripheral peripheral;

	InfoSentListener(TNTBLEPeripheral peripheral) {
		this.peripheral = peripheral;
	}

	@Override
	public final void onInfoSent(final int result) {
	}
}
