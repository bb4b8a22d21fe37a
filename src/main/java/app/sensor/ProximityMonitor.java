/*
 * Turns distance readings from ProximitySensorHelper into one onNear event each time the distance
 * goes from positive to zero or below. The constructor starts a HandlerThread and hands its looper
 * to the helper, so onDistanceChanged always runs on that thread. start registers with the sensor
 * and resets the count; stop unregisters.
 */
package app.sensor;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;

public class ProximityMonitor implements ProximitySensorHelper.ProximityListener {
  private final Context context;
  private final ProximitySensorHelper sensor;
  private final HandlerThread thread = new HandlerThread("test");
  private final ArrayList<NearListener> listeners = new ArrayList<NearListener>();
  /**
   * Number of consecutive readings of zero or below; reset to 0 by any positive reading.
   */
  public int nearCount = 0;

  public ProximityMonitor(Context c) {
    this.context = c;
    // センサー準備( ProximityListenerが必ず同じスレッドで発火する様にThreadのLooperを与えている )
    thread.start();
    this.sensor = new ProximitySensorHelper(context, new Handler(thread.getLooper()));
  }

  @Override
  public void onDistanceChanged(float distance) {
    // Readings 5, 0, 0, 5, 0 give counts 0, 1, 2, 0, 1, so listeners fire twice: only the first
    // non-positive reading after a positive one notifies.
    if(distance>0) {
      this.nearCount = 0;

    } else {
      this.nearCount++;

      if(this.nearCount == 1) {
        synchronized (this.listeners) {
          for(NearListener l : listeners) {
            l.onNear();
          }
        }
      }
    }
  }

  public void addListener(NearListener l) {
    synchronized (this.listeners) {
      this.listeners.add(l);
    }
  }

  public boolean isNear() {
    return this.nearCount > 0;
  }

  public void start() {
    sensor.addListener(this);
    sensor.register();

    nearCount = 0;
  }

  public void stop() {
    sensor.unregister();
  }

  public interface NearListener {
    void onNear();
  }
}
