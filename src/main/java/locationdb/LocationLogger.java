/*
 * Stores an appendix for a saved location fix. logLocation writes it at once with pressure 0 when
 * there is no barometer, or registers a one-shot barometer listener whose first reading triggers
 * the write. insert adds the vertical accuracy and the stored vehicle type and hands everything to
 * LocationHelper under the fix's id.
 */
package locationdb;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

import app.db.LocationHelper;
import app.db.VehicleTypeStore;

import jp.co.welrirel.android.environment.db.data.VehicleData;

/**
 * Writes the appendix of each stored fix (altitude, vertical accuracy, air pressure, vehicle type)
 * under the fix's id. The pressure is the barometer's next reading; without a barometer it is 0,
 * which readers take as unknown.
 */
public class LocationLogger {
    private final Context context;
    private final SensorManager sensorManager;

    public LocationLogger(Context context) {
        this.context = context;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void logLocation(final Location location, final long locationId) {
        Sensor barometer = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) : null;
        if (barometer == null) {
            insert(location, locationId, 0f);
            return;
        }
        // The listener unregisters itself on its first event, so each call writes one row, and
        // only after a reading has arrived.
        sensorManager.registerListener(new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                sensorManager.unregisterListener(this);
                // For a pressure sensor, values[0] is the air pressure in hPa.
                insert(location, locationId, event.values[0]);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        }, barometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void insert(Location location, long locationId, float pressure) {
        // 0 stands in when the fix carries no vertical accuracy, the same marker used for a
        // missing pressure.
        float verticalAccuracy = location.hasVerticalAccuracy() ? location.getVerticalAccuracyMeters() : 0f;
        VehicleData.VehicleType vehicle = VehicleTypeStore.getVehicleType(context);
        // A missing vehicle type is stored as null rather than as text.
        LocationHelper.insertAppendix(context, locationId, location.getTime(), location.getAltitude(),
                verticalAccuracy, pressure, vehicle != null ? vehicle.toString() : null);
    }
}
