/*
 * Connects to a system binder service registered as "gripsensor" and reads the grip state from it.
 * getInstance looks the binder up, wraps it as an IGripSensorService and keeps the manager in the
 * static instance, so later calls reuse it. getGripStatus then forwards each read to the remote
 * service while holding lock.
 */
package app.grip;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import java.util.HashMap;

import jp.co.welrirel.android.gripsensor.IGripSensorService;

public class GripSensorManager {
	private String lock = "Lock";
	private IGripSensorService service = null;
	private HashMap cache = new HashMap();
	static GripSensorManager instance = null;

	/**
	 * コンストラクタ
	 * 
	 * @param context Context
	 * @param service GripSensorService
	 */
	private GripSensorManager(Context context, IGripSensorService service) {
		this.service = service;
	}

	/**
	 * GripSensorManagerのインスタンスを生成する。
	 * 
	 * @param context Context
	 * @return GripSensorManagerオブジェクト
	 */
	public static GripSensorManager getInstance(Context context) {
		if (instance != null) {
			return instance;
		}

		IBinder binder = ServiceManager.getService("gripsensor");

		// A missing service returns null without caching anything, so a later getInstance call
		// repeats the lookup.
		if (binder == null) {
			Log.i("GripSensorManager:", "gripsensor not support or can not service binder...");

			return null;
		}

		instance = new GripSensorManager(context,
				IGripSensorService.Stub.asInterface(binder));

		Log.d("GripSensorManager:", "getService() SUCCESS");

		return instance;
	}

	/**
	 * センサー値取得
	 * 
	 * @return グリップ状態
	 */
	public int getGripStatus() throws RemoteException {
		Log.d("GripSensorManager:", "getGripStatus() start");

		int value = 0;

		synchronized (lock) {
			// A RemoteException from the remote call reaches the caller instead of a 0 result.
			value = this.service.getGripStatus();
		}

		Log.d("GripSensorManager:", "getGripStatus() end val=" + value);

		return value;
	}
}
