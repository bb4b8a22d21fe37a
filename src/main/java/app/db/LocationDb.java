package app.db;

import android.content.Context;
import android.location.Location;

import java.util.List;

import jp.co.welrirel.android.environment.db.data.LocationAppendixData;

/**
 * The location store as most callers name it: every query and insert of LocationHelper, plus the
 * two forms some callers use.
 */
public abstract class LocationDb extends LocationHelper {

    /** The newest location, checking the vehicle state only when checkIsVehicle is true. */
    public static Location getCurrentLocation(Context context, boolean checkIsVehicle) {
        return getLastLocation(context, checkIsVehicle);
    }

    /** The newest limit appendices with positive pressure, newest first. */
    @SuppressWarnings("unchecked")
    public static List<LocationAppendixData> getLastNLocationAppendix(Context context, int limit) {
        return getRecentAppendices(context, limit);
    }
}
