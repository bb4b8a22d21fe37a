/*
 * Wraps the first proximity sensor reported by SensorManager, storing the latest reading and
 * passing it to registered ProximityListeners on the thread of the supplied Handler. A value of -1
 * marks that no reading has been received yet: startListening resets to it, and readProximityValue
 * polls every 50 ms until it changes. Access to the listener list is synchronized on the list
 * itself.
 */
package app.speech2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import app.util.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProximitySensor implements SensorEventListener {
	private Context context;
	private final Handler handler;
	private SensorManager sensorManager;
	/**
	 * Volatile because it is written on the handler thread and polled from whichever thread calls
	 * readProximityValue.
	 */
	private volatile float lastValue = -1.0f;
	
	private final List listeners = new ArrayList();
	private boolean listening = false;
	public static boolean hasProximitySensor(Context context) {	
		SensorManager proxSensorManager;	
		proxSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);			
		if (proxSensorManager == null) {
			return false;
		} else {
			List sensors = proxSensorManager.getSensorList(Sensor.TYPE_PROXIMITY);			
			if (sensors.size() != 0) {				
				return true;
			} else {		
				return false;
			}
		}
	}
	public ProximitySensor(Context context, Handler handler){
		this.context=context;
		this.handler = handler;		
	}	
	
	public void addListener(final ProximityListener l) {
		synchronized (this.listeners) {
			this.listeners.add( l);
		}
	}

	public void removeListener(final ProximityListener l) {
		synchronized (this.listeners) {
			this.listeners.remove(l);
		}
	}

	public float readProximityValue(long timeout){
		// getValidValueAtOneTime
		boolean isPreviousListening = this.listening;
		startListening();
		final long start = System.currentTimeMillis();
		for(;;) {
			if (this.lastValue != -1.0f) {
				break;
			}
			long elapse = System.currentTimeMillis() - start;
			if (elapse > timeout) {
				stopListening();
				DebugLog.debugLog("ProximitySensor", "timeout");
				return this.lastValue;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				DebugLog.logErrorWithStack("ProximitySensor","getValidValueAtOneTime()", e);
			}
		}
		if (!isPreviousListening) {
			stopListening();
		}
		if (DebugLog.isEnabled()) {
			long myElapse = System.currentTimeMillis() - start;
			DebugLog.debugLog("ProximitySensor","get proximity:" + this.lastValue +" time:" + myElapse);
		}
		return this.lastValue;
	}
	public boolean startListening() {
		this.lastValue = -1.0f;
		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if(this.sensorManager == null){
			return false;
		}
		List sensors = this.sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
		
		if (sensors.size() > 0) {
			Sensor se = (Sensor) sensors.get(0);
			// Readings arrive at the fastest rate on the handler's thread. listening is set only
			// after registration, and stopListening relies on that flag.
			this.sensorManager.registerListener(this, se, SensorManager.SENSOR_DELAY_FASTEST, this.handler);
			this.listening = true;
			return true;
		}		
     	
		return false;
	}
	
	public void stopListening() {		
		if (this.listening && this.sensorManager != null) {
			this.sensorManager.unregisterListener(this);
			this.listening = false;
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		//nothind do
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		this.lastValue = event.values[0];
		// The value is kept even when not listening, but listeners are called only while listening
		// is true.
		if(!listening) {
			return;
		}
		
		synchronized (this.listeners) {
			for (final Iterator it = this.listeners.iterator(); it.hasNext();) {
				ProximityListener pl = (ProximityListener) it.next();
				pl.onValueChanged(this.lastValue);
			}
		}
	}
	
	public interface ProximityListener {
		void onValueChanged(final float value);
	}


}
