/*
 * Wraps the sensor found for Sensor.TYPE_PROXIMITY (8) and passes the first value of each reading
 * to every added ProximityListener. register looks up the sensor service, takes the first matching
 * sensor and registers at rate 0 (SENSOR_DELAY_FASTEST) with events delivered on the supplied
 * handler's looper. The registered flag gates delivery, so a reading that arrives after unregister
 * is stored but not forwarded. unregister does nothing unless an earlier register succeeded.
 */
package app.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProximitySensorHelper implements SensorEventListener {
  private Context context;
  /**
   * Most recent reading; reset to -1 on each register.
   */
  private float lastValue = -1.0F;
  private SensorManager sensorManager;
  private List listeners = new ArrayList();
  private Handler handler;
  private boolean registered = false;

  public ProximitySensorHelper(Context context, Handler handler) {
    this.context = context;
    this.handler = handler;
  }

  public void addListener(ProximityListener listener) {
    synchronized(this.listeners) {
      this.listeners.add(listener);
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {

  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    // The value is recorded even when not registered, but listeners are called only while
    // registered.
    this.lastValue = event.values[0];

    if(!this.registered) {
      return;
    }

    synchronized(this.listeners) {
      Iterator iterator = this.listeners.iterator();

      while(iterator.hasNext()) {
        ProximityListener proximityListener = (ProximityListener)iterator.next();
        proximityListener.onDistanceChanged(this.lastValue);
      }

    }
  }

  public boolean register() {
    this.lastValue = -1.0F;
    this.sensorManager = (SensorManager)this.context.getSystemService("sensor");
    // Returns false when the sensor service is unavailable, leaving registered unchanged.
    if(this.sensorManager == null) {
      return false;
    }
    List list = this.sensorManager.getSensorList(8);

    // With no sensor of that type, returns false and nothing is registered.
    if(list.size() > 0) {
      Sensor sensor = (Sensor)list.get(0);
      this.sensorManager.registerListener(this, sensor, 0, this.handler);
      this.registered = true;

      return true;
    } else {
      return false;
    }

  }

  public void unregister() {
    // Only unregisters after a successful register, so repeated calls are no-ops.
    if(this.registered && this.sensorManager != null) {
      this.sensorManager.unregisterListener(this);
      this.registered = false;
    }

  }


  public interface ProximityListener {
    void onDistanceChanged(float distance);
  }
}
