/*
 * Manages sensor hub types through VellaNixFacade. A lazily created singleton tracks which
 * callbacks are registered for each type and which facade each callback uses. registerListener
 * switches a type on for its first callback, and unregisterListener switches it off when its last
 * callback leaves; both hold the instance lock. dispatchDebugInterrupt feeds synthetic readings
 * from a Bundle to a type's callbacks, and the static readSensorValue reads one value on demand.
 */
package app.device2;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import app.vellanix.VellaNixCallback;
import app.vellanix.VellaNixFacade;
import app.vellanix.VellaNixParameterHolder;
import app.vellanix.VellaNixReading;
import app.vellanix.VellaNixTypeDetector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VellaNixPowerManager {

	/**
	 * Type numbers index this array in log messages, so the logging assumes types 0 to 8.
	 */
	private static final String[] SENSOR_HUB_NAMES = { "Status", "Step", "Stop", "GravityOneshot", "MotionOneshot", "StopOneshot", "Accelemotor", "Light", "Pause" };
	/**
	 * Set after the first getInstance call whatever its outcome, so if VellaNix was unavailable
	 * then, instance stays null for the life of the process.
	 */
	private static boolean initialized = false;
	private static VellaNixPowerManager instance = null;
	/**
	 * Keys are autoboxed Integer type numbers. Values are lists of registered VellaNixCallback
	 * objects.
	 */
	private final Map listenersByType = new HashMap();
	/**
	 * Maps each callback to the facade it registered through, so unregistering uses the same
	 * facade.
	 */
	private final Map wrappersByListener = new HashMap();
	private final Context context;
	/**
	 * True only when building a VellaNixFacade did not throw NoClassDefFoundError. While it is
	 * false, registerListener and unregisterListener return 0.
	 */
	private boolean available = false;

	private VellaNixPowerManager(final Context context) {
		this.context = context;
		try {
			new VellaNixFacade(context);
			available = true;
		} catch (NoClassDefFoundError e) {
			Logger2.debug("VellaNixPowerManager", "VellaNixManagerWrapper is not found.");
		}
	}

	// Switches the sensor on temporarily if it is off, so that its value can be read.
	public static int readSensorValue(final Context context, final int type, int result) {
		// The caller's default stays as the result when getVellaNixInfo returns null or when a
		// NullPointerException or RemoteException is caught.
		VellaNixFacade wrapper = new VellaNixFacade(context);
		try {
			VellaNixParameterHolder param = wrapper.getVellaNixParam(type);
			boolean changed = param != null && param.getOnoff() == 0;
			if (changed) {
				param.setOnoff(1);
				wrapper.setParam(param);
			}
			VellaNixReading sensor = wrapper.getVellaNixInfo(type);
			if (sensor != null) {
				result = sensor.getValue();
			}
			if (changed) {
				param.setOnoff(0);
				wrapper.setParam(param);
			}
		} catch (NullPointerException | RemoteException ex) {
			ex.printStackTrace();
		}
		return result;
	}

	public static synchronized VellaNixPowerManager getInstance(final Context context) {
		if (!initialized) {
			boolean vellaNixAvailable = isVellaNixAvailable(context);
			if (vellaNixAvailable) {
				instance = new VellaNixPowerManager(context);
			}
		}
		initialized = true;
		return instance;
	}

	public static boolean isVellaNixAvailable(final Context context) {
		boolean result;
		try {
			// A NoClassDefFoundError is treated the same as a detected type of None.
			result = VellaNixTypeDetector.getVellaNixType(context) != VellaNixTypeDetector.VellaNixType.None;
		} catch (NoClassDefFoundError ncdfe) {
			result = false;
		}
		return result;
	}

	public void dispatchDebugInterrupt(final Bundle data) {
		// Bundle.getInt returns 0 for a missing key, so a missing value or accuracy key reads as
		// 0.
		int type = data.getInt("VellaNixPowerManagerDebugInterruptType");
		int value = data.getInt("VellaNixPowerManagerDebugInterruptValue");
		int accuracy = data.getInt("VellaNixPowerManagerDebugInterruptAccuracy");
		List listeners;
		// The list is copied under the lock and iterated outside it. A callback that registers or
		// unregisters during delivery therefore changes the map's list, not the copy being walked.
		synchronized (this) {
			List list = (List) listenersByType.get(type);
			listeners = list == null ? new ArrayList() : new ArrayList(list);
		}
		for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
			VellaNixCallback listener = (VellaNixCallback) iterator.next();
			VellaNixReading event = new VellaNixReading(context);
			event.setAccuracy(new int[] { 0, 0, 0, 0 });
			// Only type 0 gets an accuracy: value 3 fills slot 0, and value 4 fills slot 1.
			// Example: type 0, value 4, accuracy 2 gives {0, 2, 0, 0}; every other case keeps all
			// zeros.
			if (type == 0) {
				if (value == 3) {
					event.setAccuracyAt(0, accuracy);
				} else if (value == 4) {
					event.setAccuracyAt(1, accuracy);
				}
			}
			event.setType(type);
			event.setValue(value);
			listener.onVellaNixChanged(event);
		}

	}

	public VellaNixReading getSensorSettings(final int type) {
		return new VellaNixFacade(context).getVellaNixInfo(type);
	}

	public synchronized int registerListener(final VellaNixCallback listener, final int type, final long samplingPeriod, final long reportLatency) {
		if (!available)
			return 0;
		VellaNixFacade wrapper;
		// One facade is created per callback on its first registration and reused for all of its
		// types.
		if (wrappersByListener.containsKey(listener)) {
			wrapper = (VellaNixFacade) wrappersByListener.get(listener);
		} else {
			wrapper = new VellaNixFacade(context);
			wrappersByListener.put(listener, wrapper);
		}
		// The first callback for a type switches that type on. A failing setParam is only logged,
		// and registration goes on. A second registration of the same callback for a type returns
		// 0.
		if (!listenersByType.containsKey(type)) {
			VellaNixParameterHolder vellaNixParam = new VellaNixParameterHolder(context);
			vellaNixParam.setType(type);
			vellaNixParam.setOnoff(1);
			try {
				wrapper.setParam(vellaNixParam);
				Logger2.debug("VellaNixPowerManager", "VellaNixOn(" + SENSOR_HUB_NAMES[type] + ")");
			} catch (RuntimeException e) {
				e.printStackTrace();
			} catch (NoClassDefFoundError e) {
				e.printStackTrace();
			}
			listenersByType.put(type, new ArrayList());
		} else if (((List) listenersByType.get(type)).contains(listener)) {
			Logger2.debug("VellaNixPowerManager", "Warning! " + listener + " is already registerd.");
			return 0;
		}
		((List) listenersByType.get(type)).add(listener);
		try {
			Logger2.debug("VellaNixPowerManager", "registerVellaNixListenerWrapper(" + listener + ", " + SENSOR_HUB_NAMES[type] + ", " + samplingPeriod + ")");
			// Returns the facade's result, or 0 if it throws a RuntimeException.
			return wrapper.readSensorData(listener, type, samplingPeriod, reportLatency);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public synchronized int unregisterListener(final VellaNixCallback listener, final int type) {
		if (!available)
			return 0;
		// A type with no registered callbacks returns 0 without touching the facade map.
		if (!listenersByType.containsKey(type))
			return 0;
		VellaNixFacade wrapper;
		if (wrappersByListener.containsKey(listener)) {
			wrapper = (VellaNixFacade) wrappersByListener.get(listener);
		} else {
			wrapper = new VellaNixFacade(context);
			wrappersByListener.put(listener, wrapper);
		}
		((List) listenersByType.get(type)).remove(listener);
		int result = 0;
		try {
			Logger2.debug("VellaNixPowerManager", "unregisterVellaNixListenerWrapper(" + listener + ", " + SENSOR_HUB_NAMES[type] + ")");
			// The facade's result becomes the return value. It stays 0 if the call throws.
			result = wrapper.readSensorValue(listener, type);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		// When the last callback for the type leaves, the key is removed and the type is switched
		// off. Integer.valueOf matches the boxed keys used by put.
		if (((List) listenersByType.get(type)).isEmpty()) {
			listenersByType.remove(Integer.valueOf(type));
			VellaNixParameterHolder vellaNixParam = new VellaNixParameterHolder(context);
			vellaNixParam.setType(type);
			vellaNixParam.setOnoff(0);
			try {
				wrapper.setParam(vellaNixParam);
				Logger2.debug("VellaNixPowerManager", "VellaNixOff(" + SENSOR_HUB_NAMES[type] + ")");
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		// Once the callback is in no type's list, its facade is dropped, so a later registration
		// builds a new one.
		if (!isRegistered(listener)) {
			wrappersByListener.remove(listener);
		}
		return result;
	}

	private boolean isRegistered(final VellaNixCallback listener) {
		// Scans every type's list, so the cost grows with the number of registered types.
		for (Iterator iterator = listenersByType.values().iterator(); iterator.hasNext();) {
			if (((List) iterator.next()).contains(listener)) {
				return true;
			}
		}
		return false;
	}

}
