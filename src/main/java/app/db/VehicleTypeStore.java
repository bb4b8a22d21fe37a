/*
 * Reads the vehicle type from the Vehicles row with the highest _id and tells whether that type is
 * CAR or TRAIN.
 */
package app.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import jp.co.welrirel.android.environment.db.contact.Vehicles;
import jp.co.welrirel.android.environment.db.data.VehicleData;

public abstract class VehicleTypeStore {
    /**
     * Returns null for a null context, a missing cursor or an empty table; otherwise it returns
     * what VehicleType.parseType makes of the stored integer.
     */
    public static VehicleData.VehicleType getVehicleType(Context context) {
        VehicleData.VehicleType currentVehicleType = null;
        if (context == null) {
            return null;
        }
        ContentResolver contentResolver = context.getContentResolver();
        // "limit 1" is appended to the sort order, so only the newest row is requested from the
        // provider.
        Cursor query = contentResolver.query(Vehicles.URI, new String[]{"VEHICLETYPE"}, null, null, "_id desc limit 1");
        if (query == null) {
            return null;
        }
        if (query.moveToNext()) {
            int columnIndex = query.getColumnIndex("VEHICLETYPE");
            int vehicleType = query.getInt(columnIndex);
            currentVehicleType = VehicleData.VehicleType.parseType(vehicleType);
        }
        query.close();
        return currentVehicleType;
    }

    public static boolean isCarOrTrain(Context context) {
        return checkCarOrTrain(context, false);
    }

    // The flag is not used.
    public static boolean checkCarOrTrain(Context context, boolean option) {
        // True only for CAR or TRAIN; a null or any other type gives false.
        VehicleData.VehicleType vehicleType = getVehicleType(context);
        if (vehicleType == null) {
            return false;
        }
        boolean result = false;
        switch (vehicleType) {
            case CAR:
            case TRAIN:
                result = true;
                break;
        }
        return result;
    }
}
