/*
 * EnvListener callback for a vehicle action, passing the VehicleAction, an Android Location, the
 * system time, an integer kind and a home address string.
 */
package app.environment.listener;

import android.location.Location;

import jp.co.welrirel.android.environment.db.data.VehicleAction;

public interface VehicleActionListener extends EnvListener {
    /**
     * アクション通知
     */
    public void onVehicleAction(VehicleAction action,
                      Location mLocation,
                      long system_time,
                      int kind,
                      String home_address);
}
