/*
 * Reports readiness as the result of ThreadGuard.isListedModel.
 */
package app.storage;

import jp.co.welrirel.android.systemwrapper.ThreadGuard;

public abstract class DeviceStatus {
	public static boolean isReady() {
		return ThreadGuard.isListedModel();
	}
}
