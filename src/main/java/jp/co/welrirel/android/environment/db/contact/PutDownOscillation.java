/*
 * Reports whether the oscillation feature can be used, checking the detected type first and then a
 * parameter read through the facade.
 */
package jp.co.welrirel.android.environment.db.contact;

import android.content.Context;
import android.os.RemoteException;

import app.vellanix.VellaNixFacade;
import app.vellanix.VellaNixParameterHolder;
import app.vellanix.VellaNixTypeDetector;

/**
 * 音声モード無効化対応機能を扱うための API。
 */
public class PutDownOscillation {
	private static final int TYPE_SENSOR_HUB_VERSION = 99;
	
	/**
	 * 音声モード無効化対応機能が使用できるかどうか
	 * 
	 * @param context Context
	 * @return trueの場合、サポートしている
	 */
	public static boolean isOscillationSupported(Context context) {
		VellaNixTypeDetector.VellaNixType type = VellaNixTypeDetector.getVellaNixType(context);
		// Other types return false before any facade is created.
		if (type != VellaNixTypeDetector.VellaNixType.SystemService) {
			return false;
		}
		try {
			VellaNixFacade vellaNixFacade = new VellaNixFacade(context);
			VellaNixParameterHolder holder = vellaNixFacade.getVellaNixParam(TYPE_SENSOR_HUB_VERSION);
			if (null != holder) {
				int onoff = holder.getOnoff();
				// For example, 2 gives false while 3 or more gives true.
				if (onoff >= 0x03) {
					return true;
				}
			}
		} catch (RemoteException e) {
			// The RemoteException is only logged, so a failed call yields false.
			e.printStackTrace();
		}
		return false;
	}
}
