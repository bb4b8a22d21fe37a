/*
 * Reads and prunes pairs of get-on and get-off records that a content provider exposes.
 * loadGetOnOffData turns each row of the vehicles view whose from timestamp lies in a window into
 * a GetOnOffData holding a from and a to VehicleData. removeFarGetOnOffData scans every row and
 * tests each endpoint with isOutsideLandmark against the location of that endpoint's landmark
 * station. It collects the ids of failing rows, closes the cursor, and only then deletes the rows
 * one at a time through the history URI.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.citycode.LandmarkExplorer;
import app.util.DebugLog;
import jp.co.welrirel.android.environment.db.contact.GetOnOffHistory;
import jp.co.welrirel.android.environment.db.contact.GetOnOffVehicles;
import jp.co.welrirel.android.environment.db.data.GetOnOffData;
import jp.co.welrirel.android.environment.db.data.VehicleData;

public abstract class GetOnOffStore {

    /**
     * Only the from timestamp filters rows, and BETWEEN includes both ends. With start 1000 and
     * end 2000, a pair whose from timestamp is 2000 is returned even when its to timestamp is
     * later. Rows come back in ascending _id order.
     */
    public static ArrayList loadGetOnOffData(
            Context context,
            long startTime,
            long endTime
    ) {
        ArrayList historyList = new ArrayList();
        Cursor cursor = context.getContentResolver().query(
                GetOnOffVehicles.URI,
                null,
                "VEHICLEDATA_FROM_TIMESTAMP BETWEEN ? AND ?",
                new String[] {
                        String.valueOf(startTime),
                        String.valueOf(endTime)
                },
                "_id ASC"
        );
        // A null cursor yields an empty list, not null, so callers can always iterate the result.
        if (cursor == null) {
            return historyList;
        }
        while (cursor.moveToNext()) {
            // The stored integer is turned into a VehicleType by parseType. The same is done for
            // the to side below.
            VehicleData.VehicleType fromVehicleType = VehicleData.VehicleType.parseType(
                    cursor.getInt(cursor.getColumnIndexOrThrow("VEHICLEDATA_FROM_VEHICLETYPE"))
            );
            double fromLatitude = cursor.getDouble(cursor.getColumnIndexOrThrow("VEHICLEDATA_FROM_LATITUDE"));
            double fromLongitude = cursor.getDouble(cursor.getColumnIndexOrThrow("VEHICLEDATA_FROM_LONGITUDE"));
            long fromTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("VEHICLEDATA_FROM_TIMESTAMP"));
            int fromAccuracy = cursor.getInt(cursor.getColumnIndexOrThrow("VEHICLEDATA_FROM_ACCURACY"));
            String fromLandmarkId = cursor.getString(cursor.getColumnIndexOrThrow("VEHICLEDATA_FROM_LANDMARKID"));
            // The to-side columns are looked up under the VEHICLDEDATA_ prefix exactly as written.
            // getColumnIndexOrThrow throws IllegalArgumentException if a named column is absent
            // from the view.
            VehicleData.VehicleType toVehicleType = VehicleData.VehicleType.parseType(
                    cursor.getInt(cursor.getColumnIndexOrThrow("VEHICLDEDATA_TO_VEHICLETYPE"))
            );
            double toLatitude = cursor.getDouble(cursor.getColumnIndexOrThrow("VEHICLDEDATA_TO_LATITUDE"));
            double toLongitude = cursor.getDouble(cursor.getColumnIndexOrThrow("VEHICLDEDATA_TO_LONGITUDE"));
            long toTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("VEHICLDEDATA_TO_TIMESTAMP"));
            int toAccuracy = cursor.getInt(cursor.getColumnIndexOrThrow("VEHICLDEDATA_TO_ACCURACY"));
            String toLandmarkId = cursor.getString(cursor.getColumnIndexOrThrow("VEHICLDEDATA_TO_LANDMARKID"));
            // The constructor takes accuracy before latitude and longitude, which is not the order
            // in which the values are read above.
            VehicleData fromVehicle = new VehicleData(fromVehicleType, fromAccuracy, fromLatitude, fromLongitude, fromTimestamp, fromLandmarkId);
            VehicleData toVehicle = new VehicleData(toVehicleType, toAccuracy, toLatitude, toLongitude, toTimestamp, toLandmarkId);
            GetOnOffData data = new GetOnOffData(fromVehicle, toVehicle);
            historyList.add(data);
        }
        // The cursor is closed only after every row has been copied into plain objects.
        cursor.close();
        return historyList;
    }

    // only the listed landmarks are checked; a point more than 1000 m away from the landmark counts as outside
    private static boolean isOutsideLandmark(Context context, double latitude, double longitude, String landmarkId) {
        // A null or unlisted landmark id is not in this list, so it is reported as inside and its
        // row is kept.
        List otherLandmarkIds = Arrays.asList(
                "84991990",
                "84991988",
                "84991995",
                "84991994",
                "84991993",
                "84991989",
                "84991987",
                "84991992",
                "84991991",
                "84991999",
                "84992030",
                "84992029",
                "84991998"
        );
        if (otherLandmarkIds.contains(landmarkId)) {
            Location stationLocation = LandmarkExplorer.findStationById(context, landmarkId).getLocation();
            // A listed station with no location counts as outside, which makes its row a removal
            // candidate.
            if (stationLocation == null)
                return true;

            // distanceBetween writes the distance in meters into result[0].
            float[] result = new float[1];
            float earthRadius;
            Location.distanceBetween(
                    stationLocation.getLatitude(),
                    stationLocation.getLongitude(),
                    latitude,
                    longitude,
                    result
            );
            earthRadius = 1000.0f;
            // The test is strictly greater than, so a point exactly 1000 m away stays inside,
            // while one 1000.5 m away is outside.
            return result[0] > earthRadius ? true : false;
        }
        return false;
    }

    /**
     * The id is appended directly to "_id=" with no selection arguments, and the delete goes to
     * the history URI rather than the vehicles view that was queried.
     */
    private static void deleteGetOnOffData(Context context, String where) {
        context.getContentResolver().delete(
                GetOnOffHistory.URI,
                "_id=" + where,
                null
        );
    }

    /**
     * Every row is scanned with no filter. The to endpoint is checked only when the from endpoint
     * is inside, so each row is added to the candidates at most once.
     */
    public static void removeFarGetOnOffData(Context context) {
        ArrayList removeCandidateIds = new ArrayList();
        Cursor cursor = context.getContentResolver().query(
                GetOnOffVehicles.URI,
                null,
                null,
                null,
                null
        );
        if (cursor == null)
            return;

        while (cursor.moveToNext()) {
           String id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
           double fromLatitude = cursor.getDouble(cursor.getColumnIndexOrThrow("VEHICLEDATA_FROM_LATITUDE"));
           double fromLongitude = cursor.getDouble(cursor.getColumnIndexOrThrow("VEHICLEDATA_FROM_LONGITUDE"));
           String fromLandmarkId = cursor.getString(cursor.getColumnIndexOrThrow("VEHICLEDATA_FROM_LANDMARKID"));
           boolean isOutside = isOutsideLandmark(context, fromLatitude, fromLongitude, fromLandmarkId);
           if (isOutside)
               removeCandidateIds.add(id);
           else {
               double toLatitude = cursor.getDouble(cursor.getColumnIndexOrThrow("VEHICLDEDATA_TO_LATITUDE"));
               double toLongitude = cursor.getDouble(cursor.getColumnIndexOrThrow("VEHICLDEDATA_TO_LONGITUDE"));
               String toLandmarkId = cursor.getString(cursor.getColumnIndexOrThrow("VEHICLDEDATA_TO_LANDMARKID"));
               boolean isToOutside = isOutsideLandmark(context, toLatitude, toLongitude, toLandmarkId);
               if (isToOutside)
                   removeCandidateIds.add(id);
           }
        }
        // Closing the cursor before deleting means no row is deleted while the cursor is still
        // being walked.
        cursor.close();
        Iterator iterator = removeCandidateIds.iterator();
        while (iterator.hasNext()) {
            String id = (String) iterator.next();
            // Each removed id is logged before its delete is issued.
            DebugLog.debugLog( "GetOnOffVehiclesDao", "removeGetOnOffData " + id);
            deleteGetOnOffData(context, id);
        }
    }
}
