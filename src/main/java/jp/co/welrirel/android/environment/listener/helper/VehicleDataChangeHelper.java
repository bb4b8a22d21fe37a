/*
 * Delivers vehicle changes in two stages. Every "Vehicle" change passes its VehicleData to a
 * VehicleDataListener. When "BundleType" is 2, it also sends a VehicleAction, together with the
 * location and fields of that data, to a VehicleActionListener. The second stage needs both the
 * action and the data to be non-null; a null location is allowed and is only logged as such.
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.VehicleActionListener;
import app.environment.listener.VehicleDataListener;
import app.environment.listener.EnvListener;

import app.environment.helper.BaseChangeHelper;

import app.device2.Logger2;

import android.location.Location;
import android.os.Bundle;

import jp.co.welrirel.android.environment.db.data.VehicleAction;
import jp.co.welrirel.android.environment.db.data.VehicleData;

public class VehicleDataChangeHelper extends BaseChangeHelper {
    @Override
    public String getChangeName() {
        return "Vehicle";
    }

    @Override
    public void handleChange(EnvListener l, Bundle bundle) {
        // A missing "BundleType" reads as 0, which skips the action stage.
        int type = bundle.getInt("BundleType");
        VehicleData data = bundle.getParcelable("ResultVehicleData");

        // The data is forwarded even when it is null, and before the type is checked.
        if (l instanceof VehicleDataListener) {
            ((VehicleDataListener) l).onVehicleData(data);
        }

        // アクション通知はBundleTypeが2の場合のみ
        if (type != 2) {
            return;
        }

        // The cast assumes the value under "ResultVehicleAction" is a VehicleAction; any other
        // Serializable throws ClassCastException.
        VehicleAction action = (VehicleAction) bundle.getSerializable(
                "ResultVehicleAction");

        // 受信データ抽出
        Location location = bundle.getParcelable(
                "ResultLocation");

        // Timestamp, accuracy and landmark ID come from data, so a null data skips the action even
        // when an action is present. This cast is unguarded, unlike the data stage, so for type 2
        // a listener that is not a VehicleActionListener throws ClassCastException.
        if (action != null && data != null)
        {
            if (location != null)
            {
                Logger2.debug("VehicleDataChangeHelper",
                        "onChangeVehicleData. action: " + action.toString() +
                                " lat: " + location.getLatitude() + " lng: " + location.getLongitude());
            }
            else
            {
                Logger2.debug("VehicleDataChangeHelper",
                        "onChangeVehicleData. action: " + action.toString() + " location: null.");
            }

            ((VehicleActionListener) l).onVehicleAction(
                    action,
                    location,
                    data.getTimestamp(),
                    data.getAccuracy(),
                    data.getLandmarkID()
            );
        }
    }
}
