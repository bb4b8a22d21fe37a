/*
 * Finds a sensor by the exact name "Safeguard sensor" among all device sensors and reports its
 * readings to SafeGuardListeners. It keeps the last value for readValue, which blocks in 50 ms
 * steps until a reading arrives or the timeout passes. The listener list and each reading update
 * are guarded by a static lock shared by every instance.
 */
package app.speech2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.util.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class SafeGuardSensor implements SensorEventListener{
	private Context context;
	private SensorManager sensorManager;
	/**
	 * -1 means no reading has arrived since the last startListening.
	 */
	private volatile float lastValue = -1.0f;
	public static final Object lock = new Object();
	private List listeners = new ArrayList();
	static boolean hasSafeGuardSensor(Context context) {
		SensorManager safeGuardSensorManager;
		safeGuardSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Returns true at the first sensor with the matching name.
		if(safeGuardSensorManager == null) return false;
		List sensors = safeGuardSensorManager.getSensorList(Sensor.TYPE_ALL);
		Iterator it = sensors.iterator();
		while(it.hasNext()){
			if (((Sensor)it.next()).getName().equals("Safeguard sensor")) return true;
		}
		return false;
	}
	SafeGuardSensor(Context context){
		this.context=context;
	}
	void addListener(final SafeGuardListener l){
		synchronized (lock){
			this.listeners.add(l);
		}
	}
	
	/**
	 * Waits for a reading that arrives after this call's startListening. On timeout the result
	 * is -1.
	 */
	float readValue(long timeout){
		startListening();
		final long start = System.currentTimeMillis();
		for(;;){
			if(this.lastValue != -1.0f){
				break;
			}
			long elapse = System.currentTimeMillis() - start;
			if (elapse > timeout){
				stopListening();
				DebugLog.debugLog("SafeGuardSensor","timeout");
				return this.lastValue;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e){
				DebugLog.logErrorWithStack("SafeGuardSensor", "getValidValueAtOneTime()",e);
			}
		}
		// Because the timeout path also stops, every call to readValue ends with the sensor
		// unregistered.
		this.stopListening();
		
		if(DebugLog.isEnabled()){
			long myElapse = System.currentTimeMillis() - start;
			DebugLog.debugLog("SafeGuardSensor","get safeguard:"+this.lastValue+" time:" + myElapse);
		}
		return this.lastValue;
	}
	
	void removeListener(final SafeGuardListener l){
		synchronized(lock){
			this.listeners.remove(l);
		}
	}
	
	boolean startListening(){
		this.lastValue = -1.0f;
		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if(this.sensorManager == null) return false;
		
		List sensors = this.sensorManager.getSensorList(Sensor.TYPE_ALL);
		Iterator it = sensors.iterator();
		Sensor sen = null;
		// The loop keeps going after a match, so if several sensors share the name, the last one
		// is used.
		while(it.hasNext()){
			Sensor tmp = (Sensor) it.next();
			if((tmp).getName().equals("Safeguard sensor")){
				sen =tmp;
			}
		}
		
		if(sen != null){
			// With no Handler given, SensorManager delivers events on the main thread, at the
			// normal rate.
			sensorManager.registerListener(this, sen, SensorManager.SENSOR_DELAY_NORMAL);
			return true;
		}
		return false;
	}
	
	void stopListening(){
		// Unregisters from all sensors whether or not a registration succeeded.
		if(this.sensorManager != null){
			this.sensorManager.unregisterListener(this);
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy){}
	
	@Override
	public void onSensorChanged(SensorEvent event){
		synchronized (lock){
			// Listeners run while the static lock is held, so add or remove calls from other
			// threads wait until they return.
			this.lastValue = event.values[0];
			for (final Iterator it = this.listeners.iterator(); it.hasNext();){
				SafeGuardListener pl = (SafeGuardListener) it.next();
				pl.onValueChanged(this.lastValue);
			}
		}
	}
	
	interface SafeGuardListener {
		public void onValueChanged(final float value);
	}
}
