/*
 * Debug action that fakes getting out of a car: it stores a parking snapshot for a fixed location
 * an hour in the past, then calls the store, which must be a ParkingNavigationPlanner, with a
 * GETOFF_CAR action at the current time, and finally shows a toast.
 */
package app.debug2;

import android.content.Context;
import android.location.Location;
import android.widget.Toast;

import jp.co.welrirel.android.emopar.planner.parking.ParkingNavigationPlanner;
import jp.co.welrirel.android.emopar.planner.parking.ParkingSnapshot;
import jp.co.welrirel.android.environment.db.data.VehicleAction;

import settings.AppPreferences;

public class ParkingNavigationAction extends DebugItem {
    public ParkingNavigationAction(final Context context) {
        super(context);
    }

    @Override
    public String getTitle() {
        return "降車位置";
    }

    @Override
    public String getKey() {
        return "ParkingNavigation";
    }

    /**
     * One static array, handed to every snapshot this action creates.
     */
    private static final float[] fixedPosition = {1234, 0, 0};

    @Override
    public void showDialog() {
        Location currentLocation = new Location("Debug");
        currentLocation.setLatitude(33);
        currentLocation.setLongitude(123);
        // 60 * 60 * 1000 = 3,600,000 ms, one hour before now.
        long eventTime = System.currentTimeMillis() - 60 * 60 * 1000;
        ParkingSnapshot data = new ParkingSnapshot(currentLocation, eventTime, fixedPosition);

        AppPreferences.getInstance().putObject("ParkingNavigationDataKey", data);

        ParkingNavigationPlanner planner = (ParkingNavigationPlanner) getStore();
        planner.onVehicleAction(VehicleAction.GETOFF_CAR, currentLocation, System.currentTimeMillis(), 10, "");

        // テスト通知
        Toast.makeText(getContext(), "降車位置情報をセットしました", Toast.LENGTH_SHORT).show();
    }
}
