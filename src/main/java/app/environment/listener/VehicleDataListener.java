/*
 * EnvListener callback that receives an updated VehicleData object.
 */
package app.environment.listener;

import jp.co.welrirel.android.environment.db.data.VehicleData;

public interface VehicleDataListener extends EnvListener{
    /**
     * データ更新
     */
    public void onVehicleData(VehicleData data);
}
