/*
 * Reports a "PickUp" event each time the VellaNix hub delivers a reading of type 9 while the
 * catcher runs. onCatcherStart creates the facade, clears stopped and requests type 9 readings
 * with this as callback; onCatcherStop sets stopped and releases the request before the base stop.
 * stopped filters readings that arrive after stop, and active tracks whether a request is held.
 * The SensorEventListener methods are empty.
 */
package jp.co.welrirel.android.environment.catcher.pickup;

import app.device2.Logger2;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.RemoteException;

import app.vellanix.VellaNixReading;
import app.vellanix.VellaNixCallback;
import app.vellanix.VellaNixFacade;

import java.util.Calendar;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;

public class PickUpCatcher extends AbstractCatcher implements VellaNixCallback, SensorEventListener {
    private static final String TAG = PickUpCatcher.class.getSimpleName();

    // PickUp検出リスナーの登録状態
    private boolean active = false;

    // 停止状態
    private boolean stopped = true;

    /**
     * Null until the first onCatcherStart, which replaces it with a new facade on each start.
     */
    private VellaNixFacade vellaNix;

    private boolean isActive() {
        return this.active;
    }

    /**
     * active keeps the hub listener from being requested or released twice. A failed service call
     * leaves active unchanged, so the next call tries again. NoClassDefFoundError is caught so a
     * missing hub class does not stop the catcher.
     */
    private void updateDetectListener(boolean isRequest) {
        // Before onCatcherStart there is no facade, and this does nothing.
        if(null == vellaNix) return;

        Logger2.debug(TAG, "setPickUpDetectListener() " + isRequest);
        if (isRequest && !isActive()) {
            try
            {
                // 9: TYPE_PICKUP_EX
                vellaNix.readSensorData(this, 9, 0L, 0L);

                this.setActive(true);
            }catch(RuntimeException e){
                e.printStackTrace();
            }catch(NoClassDefFoundError e){
                e.printStackTrace();
            }
        } else if (!isRequest && isActive()) {
            try
            {
                // Release goes through readSensorValue with the same listener and type 9.
                vellaNix.readSensorValue(this, 9);

                this.setActive(false);
            }catch(RuntimeException e){
                e.printStackTrace();
            }catch(NoClassDefFoundError e){
                e.printStackTrace();
            }
        }
    }

    private void setActive(boolean active) {
        this.active = active;
    }

    private Bundle createEventBundle() {
        Bundle bundle = new Bundle();
        // event_time is the wall-clock time of dispatch, not of the reading.
        bundle.putLong("event_time", Calendar.getInstance().getTimeInMillis());
        return bundle;
    }

    public static String getCatcherName() {
        return "PickUp";
    }

    @Override
    public void onSensorChanged(SensorEvent event) {}

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onVellaNixChanged(VellaNixReading reading) {
        // Readings that arrive after stop, before the hub drops the listener, are ignored here.
        if (stopped) {
            Logger2.debug(TAG, "onVellaNixChanged() catcher is already stopped.");
            return;
        }
        if (reading != null){
            // Null readings and any type other than 9 produce no event.
            if (!(reading.getType() == 9)) {
                return;
            }
            Logger2.debug(TAG, "onVellaNixChanged() type:[TYPE_PICKUP_EX]");
            dispatchEvent("PickUp", this.createEventBundle());
        }

    }

    @Override
    public int getCatcherType() {
        return 0;
    }


    @Override
    public int onCatcherStart() {
        // The inner synchronized blocks re-enter the same monitor and so never block; start and
        // stop are serialised against each other.
        synchronized(this) {
            Logger2.debug(TAG, "start()");

            vellaNix = new VellaNixFacade(getContext());

            synchronized(this) {
                this.stopped = false;
            }
            this.updateDetectListener(true);
            return 0;
        }
    }

    @Override
    public int onCatcherStop() {
        synchronized(this) {
            Logger2.debug(TAG, "stop()");

            synchronized(this) {
                this.stopped = true;
                // stopped is set before the release, so a reading delivered during it is dropped.
                this.updateDetectListener(false);
            }
            // The base stop runs even when the release failed and active stayed true.
            super.onCatcherStop();
            return 0;
        }
    }

}
