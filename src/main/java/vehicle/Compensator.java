/*
 * Collects the samples of one trip and, when the trip ends, decides whether its CAR and TRAIN
 * samples were train, car or error, rewriting the stored rows to match. addSample opens a trip on
 * RIDE, stores each sample and its location at the same index of two parallel lists, and on STOP
 * or WALK runs compensate and drops both lists. compensate weighs total movement and the time
 * spent per type, and for a train looks up a landmark near the trip's last location.
 * rewriteHistory updates matching rows through the content resolver and fills the caller's list,
 * and train trips also get a get-on/get-off row.
 */
package vehicle;

import app.citycode.LandmarkExplorer;

import app.device2.Logger2;
import app.util.EmopaLogFile;
import app.util.EventLogger;

import app.vehicle.VehicleDatabaseHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.welrirel.android.environment.db.contact.Vehicles;
import jp.co.welrirel.android.environment.db.data.LandmarkData;
import jp.co.welrirel.android.environment.db.data.VehicleData;

/**
 * A class to compensate train/car by Landmark or time.
 */
class Compensator {

    /** Context used by this class*/
    private final Context context;

    /**
     * The context serves the landmark lookup, the writable database and the content resolver used
     * by the rewrite methods.
     */
    public Compensator (Context context) {
        super();
        this.context = context;
    }

    /**vehicledata history*/
    private List vehicleHistory;

    /**location history*/
    private List locationHistory;

    /**
     * Compare the total time spent in CAR and in TRAIN.
     * 
     * @return 1 if train time is longer, 0 if equal, -1 otherwise
     */
    private int compareTravelTime () {
        // Sums, per type, the time from each type change to the next change; only spans closed by
        // a change count. Example: RIDE@0, CAR@100, TRAIN@300, CAR@400, STOP@1000 gives car
        // 200+600=800 and train 100, so the result is -1.
        long totalCarTime = 0L;
        long totalTrainTime = 0L;
        VehicleData.VehicleType lastVehicleType = null;
        long lastVehicleTime = 0L;
        long trainTime, time;
        VehicleData.VehicleType vehicleType;
        for (Iterator iter = vehicleHistory.iterator(); iter.hasNext();) {
            VehicleData vehicleData = (VehicleData) iter.next();
            vehicleType = vehicleData.getVehicleType();
            time = vehicleData.getTimestamp();
            // Repeated samples of the same type are skipped, so a span is measured from its first
            // sample rather than its latest.
            if (vehicleType == lastVehicleType) {
                continue;
            }

            // The span just closed belongs to the previous type. Spans of RIDE, WALK, STOP or the
            // initial null type are not totalled.
            if (lastVehicleType == VehicleData.VehicleType.TRAIN) {
                trainTime = time - lastVehicleTime;
                totalTrainTime += trainTime;
            } else if (lastVehicleType == VehicleData.VehicleType.CAR) {
                totalCarTime += time - lastVehicleTime;
            }

            lastVehicleType = vehicleType;
            lastVehicleTime = time;
        }

        // Equal totals give 0, which compensate treats the same as car.
        if (totalCarTime < totalTrainTime) {
            return 1;
        } else if (totalCarTime == totalTrainTime) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Compensate train vs car by landmark or distance/time.
     * 
     * @param outVehicleData a List to store the stored vehicle data
     */
    private void compensate (List outVehicleData) {
        // Both lists must be present and aligned index by index, because rewriteHistory reads a
        // location for every vehicle sample. Otherwise nothing is rewritten and outVehicleData is
        // left as it was.
        if (vehicleHistory == null || locationHistory == null) {
            return;
        }
        if (vehicleHistory.size() != locationHistory.size()) {
            // Hmm, something wrong
            return;
        }

        // Last CAR or TRAIN sample of this trip
        VehicleData lastTrainOrCar = null;

        // After the loop, lastTrainOrCar holds the final CAR or TRAIN sample. Its type and
        // accuracy are what the logs report as the detected value.
        for (Iterator iter = vehicleHistory.iterator(); iter.hasNext();) {
            VehicleData vehicleData = (VehicleData) iter.next();
            if (vehicleData.getVehicleType() == VehicleData.VehicleType.CAR
                    || vehicleData.getVehicleType() == VehicleData.VehicleType.TRAIN) {
                lastTrainOrCar = vehicleData;
            }
        }

        // A trip with no CAR or TRAIN sample needs no decision. The output gets the samples
        // unchanged and no database row is touched.
        if (lastTrainOrCar == null) {
            // No compensation is required
            if (outVehicleData != null) {
                outVehicleData.clear();
                outVehicleData.addAll(vehicleHistory);
            }
            return;
        }

        VehicleData.VehicleType vehicleType = lastTrainOrCar.getVehicleType();
        int accuracy = lastTrainOrCar.getAccuracy();
        VehicleData.VehicleType compensatedType;

        // Insufficient movement rewrites every CAR and TRAIN sample of the trip as ERROR and logs
        // an event with -1; the log at the end of the method also runs.
        if (!hasEnoughMovement()) {
            compensatedType = VehicleData.VehicleType.ERROR;
            rewriteVehicleType(compensatedType, outVehicleData);
            EventLogger.logVehicle("checkTimeAndDistance, error!");
            EmopaLogFile.logEvent(vehicleType.toInteger(), -1, 0, 0.0);
        } else if (compareTravelTime() > 0) {
            compensatedType = VehicleData.VehicleType.TRAIN;

            if (vehicleType != VehicleData.VehicleType.TRAIN) {
                EventLogger.logVehicle("Compensate by time: TRAIN");
            }

            // Decide train or car from the nearest station
            Location location =
                    (Location) locationHistory.get(locationHistory.size() - 1);

            // The location belongs to the trip's last sample, the STOP or WALK that ended it; when
            // it is null, no landmark can be searched.
            if (location != null) {
                if (vehicleType == VehicleData.VehicleType.CAR) {
                    EventLogger.logVehicle("Compensate: C T C," + accuracy);
                }

                // Get nearest landmark
                LandmarkData landmark = findNearestLandmark(location);
                // Finding no landmark near the end point turns the train guess into CAR, and
                // compensatedType is overwritten so the final log records CAR.
                if (landmark == null) {
                    // No landmark, treat as car
                    rewriteVehicleType(
                            VehicleData.VehicleType.CAR, outVehicleData);
                    if (vehicleType == VehicleData.VehicleType.CAR) {
                        EventLogger.logVehicle("Compensate: C T C," + accuracy);
                    } else {
                        EventLogger.logVehicle("Compensate: T T C," + accuracy + "x0");
                    }

                    EventLogger.logVehicle("ARRIVE: no station.");
                    compensatedType = VehicleData.VehicleType.CAR;
                } else {
                    // Rewrite history
                    rewriteHistory(VehicleData.VehicleType.TRAIN, landmark
                            .getLandmarkId(), outVehicleData);

                    // Record get on / get off
                    recordGetOnOff();
                    // By this point rewriteHistory has written TRAIN and the landmark id to the
                    // last sample, and recordGetOnOff has stored the trip's end points; what
                    // follows only logs.
                    if (vehicleType == VehicleData.VehicleType.CAR) {
                        EventLogger.logVehicle("Compensate: C T T," + accuracy);
                    } else {
                        EventLogger.logVehicle("Compensate: T T T," + accuracy + "x100");
                    }

                    EventLogger
                            .logVehicle("ARRIVE: found station. "
                                    + landmark.getName());
                }
            } else {
                // No location information. Treat as train
                rewriteVehicleType(
                        VehicleData.VehicleType.TRAIN, outVehicleData);
                // Record get on / get off
                recordGetOnOff();
                // Without a location the train guess stands, with no landmark id attached.
                EventLogger.logVehicle("ARRIVE: no location.");
            }
        }
        else {
            // Car also covers equal times, since compareTravelTime returns 0 then.
            compensatedType = VehicleData.VehicleType.CAR;
            if (vehicleType == VehicleData.VehicleType.CAR) {
                EventLogger.logVehicle("Compensate: x C");
            } else {
                EventLogger.logVehicle("Compensate by time: CAR");
            }
            rewriteVehicleType(VehicleData.VehicleType.CAR, outVehicleData);
        }

        // Logs the first detected type next to the decided one for every branch that reaches here;
        // the early return for trips without CAR or TRAIN skips it.
        EmopaLogFile.logEvent(vehicleType.toInteger(), compensatedType.toInteger(),
                accuracy, -1.0D);

    }

    /**
     * @param vehicleData VehicleData
     * @param location Location
     * @return String sql
     */
    private String buildSelectQuery (VehicleData vehicleData,
            Location location) {
        // recordGetOnOff never passes null here, since it returns first when either sample is
        // null.
        if (vehicleData == null) {
            return "";
        }
        // Selects the newest _id whose type, accuracy, timestamp and coordinates equal the
        // sample's. A null location matches rows stored without coordinates, as VehicleTracker
        // inserts them when it had no location. Values are written directly into the SQL text.
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ").append("_id").append(" FROM ")
                .append("vehicledata")
                .append(" WHERE ").append(
                        "VEHICLETYPE").append(" = ").append(
                        vehicleData.getVehicleType().toInteger()).append(
                        " AND ").append("ACCURACY").append(" = ")
                .append(vehicleData.getAccuracy()).append(" AND ").append(
                        "TIMESTAMP").append(" = ").append(
                        vehicleData.getTimestamp()).append(" AND ").append(
                        "LATITUDE").append(
                        location != null
                                ? (" = " + location.getLatitude())
                                : " IS NULL").append(" AND ").append(
                        "LONGITUDE").append(
                        location != null
                                ? (" = " + location.getLongitude())
                                : " IS NULL").append(" ORDER BY ").append(
                        "_id").append(" DESC LIMIT 1");
        return builder.toString();
    }

    /**
     * @param location Location
     * @return LandmarkData
     */
    private LandmarkData findNearestLandmark (Location location) {
        // Returns the landmark nearest to location, measured in a straight line, among those
        // loadLandmarks gives, or null when none of them has a location.
        if (location == null) {
            return null;
        }
        LandmarkExplorer explorer = new LandmarkExplorer(context);
        LandmarkData landmarkData = null;
        // Starts at the largest float value, so the first landmark with a location always becomes
        // the candidate.
        float distance = 3.40282347E+38F;
        for (Iterator iter = explorer.loadLandmarks(
                location, "1", 500).iterator(); iter.hasNext();) {
            LandmarkData holder = (LandmarkData) iter.next();
            if (holder != null && holder.getLocation() != null) {
                // distanceTo measures in metres. On equal distances the earlier landmark is kept,
                // because the test is strict.
                float result = location.distanceTo(holder.getLocation());
                if (result < distance) {
                    landmarkData = holder;
                    distance = result;
                }
            }
        }

        return landmarkData;
    }

    private void recordGetOnOff () {
        // Stores one getonoffhistory row linking the database ids of the trip's first and last
        // samples. Through compensate, the first sample is always the RIDE that opened the trip
        // and the last is the STOP or WALK that closed it, so the type check below passes.
        if (vehicleHistory.isEmpty() || locationHistory.isEmpty()) {
            return;
        }

        if (vehicleHistory.size() != locationHistory.size()) {
            return;
        }

        VehicleData fromVehicleData =
                (VehicleData) vehicleHistory.get(0);

        VehicleData toVehicleData =
                (VehicleData) vehicleHistory
                        .get(vehicleHistory.size() - 1);

        Location fromLocation = (Location) locationHistory.get(0);

        Location toLocation =
                (Location) locationHistory
                        .get(locationHistory.size() - 1);

        if (fromVehicleData == null || toVehicleData == null
                || fromLocation == null || toLocation == null) {
            // Hmm, something wrong
            return;
        }
        VehicleData.VehicleType fromVehicleType =
                fromVehicleData.getVehicleType();
        VehicleData.VehicleType toVehicleType =
                toVehicleData.getVehicleType();
        if (fromVehicleType == VehicleData.VehicleType.RIDE &&
                (toVehicleType == VehicleData.VehicleType.WALK || toVehicleType == VehicleData.VehicleType.STOP)) {
            SQLiteDatabase db =
                    VehicleDatabaseHelper.getInstance(context)
                            .getWritableDatabase();
            StringBuilder sql = new StringBuilder();
            // Each subquery returns at most one row, so the FROM cross join yields one (from, to)
            // pair. It yields none when either sample has no stored row, and then nothing is
            // inserted.
            sql.append(
                    "INSERT INTO getonoffhistory (VEHICLE_DATA_ID_FROM, VEHICLE_DATA_ID_TO) SELECT * FROM (").append(
                    buildSelectQuery(fromVehicleData, fromLocation)).append(
                    "), (").append(
                    buildSelectQuery(toVehicleData, toLocation)).append(
                    ")");
            // A constraint violation on the insert is swallowed, leaving no new row while
            // compensation continues.
            try {
                db.execSQL(sql.toString());
            } catch (SQLiteConstraintException e) {
                // Constraint violations are ignored
            }
        }
    }

    /**
     * Check whether the distance and time has enough movement. At least two
     * location data must exist.
     * 
     * @return true if enough movement exists
     */

    private boolean hasEnoughMovement () {
        // Distances are in metres and times in milliseconds.
        float distance = 0.0F;
        Location lastLocation = null;

        /**DISTANCE travelled*/
        Location location;
        // Null locations are skipped, so the path joins the known points around them. With fewer
        // than two non-null locations the distance stays 0 and the check fails.
        for (Iterator iter = locationHistory.iterator(); iter.hasNext();) {
            location = (Location) iter.next();
            if (location == null) {
                continue;
            }
            if (lastLocation != null) {
                distance += lastLocation.distanceTo(location);
            }
            lastLocation = location;
        }

        /**TIME taken*/
        long time = 0L;
        if (!vehicleHistory.isEmpty()) {
            VehicleData firstVehicle =
                    ((VehicleData) (vehicleHistory.get(0)));
            VehicleData lastVehicle =
                    ((VehicleData) (vehicleHistory.get(vehicleHistory
                            .size() - 1)));
            // Elapsed time runs from the first sample's timestamp to the last's, clamped at 0 if
            // they are out of order.
            time =
                    Math.max(lastVehicle.getTimestamp()
                            - firstVehicle.getTimestamp(), 0L);
        }
        // Under 10 min: at least 500 m. Under 30 min: the required distance
        // rises linearly up to 1000 m. Otherwise: at least 1000 m.
        if (time < 600000L) {
            // Under 10 minutes the trip needs at least 500 m.
            distance -= 500.0D;
            return distance >= 0.0D;
        }
        if (time < 1800000L) {
            // Cross-multiplied form of distance >= 500 + 500 * (time - 600000) / 1200000. Example:
            // 20 minutes is 1200000 ms, so the required distance is 500 + 250 = 750 m, and it
            // reaches 1000 m at 30 minutes.
            return 1200000L * (distance - 500D) - 500L * (time - 600000L) >= 0;
        } else {
            return distance >= 1000D;
        }
    }

    /**
     * Update the history record matching vehicleData.
     * 
     * @param vehicleData the VehicleData of the record
     * @param location a location of the vehicle
     * @param outVehivleData the values to write to the record
     */

    private void updateVehicleRecord (VehicleData vehicleData,
            Location location, ContentValues outVehivleData) {

        // Rows are matched by the sample's old values, so this must run before the sample is
        // replaced.
        if (vehicleData == null) {
            return;
        }

        StringBuilder whereTag = new StringBuilder();

        // Every row equal to the sample in type, accuracy, timestamp, coordinates and landmark id
        // is updated. A null location or landmark id matches NULL columns.
        whereTag
                .append("VEHICLETYPE")
                .append(" = ").append(vehicleData.getVehicleType().toInteger())
                .append(" AND ").append("ACCURACY").append(" = ")
                .append(vehicleData.getAccuracy()).append(" AND ").append(
                        "TIMESTAMP").append(" = ").append(
                        vehicleData.getTimestamp()).append(" AND ").append(
                        "LATITUDE").append(
                        location != null
                                ? " = " + location.getLatitude()
                                : " IS NULL").append(" AND ").append(
                        "LONGITUDE").append(
                        location != null
                                ? " = " + location.getLongitude()
                                : " IS NULL").append(" AND ").append(
                        "LANDMARKID").append(
                        (vehicleData.getLandmarkID() != null)
                                ? ("=" + vehicleData.getLandmarkID())
                                : " IS NULL");

        // No selection arguments are passed, because all values are already written into the WHERE
        // text.
        context.getContentResolver().update(
                Vehicles.URI, outVehivleData, whereTag.toString(), null);
    }

    /**
     * Rewrite vehicle history so that vehicle is same as the given vehicle type.
     * This overwrite DB.
     * DB内のCAR/TRAINを引数のvehicleTypeに変更し、最後のレコードに引数のLANDMARKをつける
     * 
     * @param vehicleType a VehicleType to be set for CAR or TRAIN
     * @param landmarkId LANDMARK id if exists
     * @param outVehivleData a List to store updated VehicleData
     */
    private void rewriteHistory (VehicleData.VehicleType vehicleType,
            String landmarkId, List outVehivleData) {

        // The output list is replaced, not appended to, and ends with one entry per non-null
        // sample in history order.
        if (outVehivleData != null) {
            outVehivleData.clear();
        }

        // Index i pairs each sample with the location stored at the same index, which relies on
        // compensate having checked that both lists have equal size.
        for (int i = 0; i < vehicleHistory.size(); i++) {
            VehicleData oldVehicle = (VehicleData) vehicleHistory.get(i);
            Location location = (Location) locationHistory.get(i);

            if (oldVehicle == null) {
                continue;
            }

            VehicleData.VehicleType oldVehicleType =
                    oldVehicle.getVehicleType();
            ContentValues values = new ContentValues();
            // Only CAR and TRAIN samples change type; RIDE, WALK, STOP and other types keep
            // theirs.
            if (oldVehicleType == VehicleData.VehicleType.CAR
                    || oldVehicleType == VehicleData.VehicleType.TRAIN) {

                // Vehicle type replacement
                values.put("VEHICLETYPE", vehicleType.toInteger());
            }
            // The landmark id goes only on the trip's last sample.
            if (landmarkId != null) {

                // LANDMARK ID replacement
                if (i == vehicleHistory.size() - 1) {
                    values.put("LANDMARKID", landmarkId);
                }
            }
            VehicleData vehicleData;
            // Samples with nothing to change are copied without touching the database.
            if (values.keySet().isEmpty()) {
                vehicleData = new VehicleData(oldVehicle);
            } else {

                // Record changes to DB
                updateVehicleRecord(oldVehicle, location, values);
                // The new type is read back from values, so it equals vehicleType when a type was
                // written and the old type otherwise.
                VehicleData.VehicleType newVehicleType =
                        values.containsKey("VEHICLETYPE")
                                ? VehicleData.VehicleType
                                        .parseType(values
                                                .getAsInteger("VEHICLETYPE")
                                                .intValue())
                                : oldVehicle.getVehicleType();
                // The rebuilt sample keeps its accuracy and timestamp but has coordinates 0.0, and
                // it carries the landmark id only when one was written.
                vehicleData =
                        values.containsKey("LANDMARKID")
                                ? new VehicleData(newVehicleType, oldVehicle
                                        .getAccuracy(), 0.0D, 0.0D,
                                        oldVehicle.getTimestamp(), values
                                                .getAsString("LANDMARKID"))
                                : new VehicleData(newVehicleType, oldVehicle
                                        .getAccuracy(), 0.0D, 0.0D,
                                        oldVehicle.getTimestamp());
            }
            if (outVehivleData != null) {
                outVehivleData.add(vehicleData);
            }
        }
    }

    /**
     * Rewrite vehicle history so that vehicle is same as the given vehicle type.
     * This overwrite DB.
     * 
     * @param vehicleType a VehicleType to be set for CAR or TRAIN
     * @param outVehicleData a List to store updated VehicleData
     */
    private void rewriteVehicleType (VehicleData.VehicleType vehicleType,
            List outVehicleData) {
        // The same rewrite with no landmark id, so no sample gets LANDMARKID.
        rewriteHistory(vehicleType, null, outVehicleData);
    }

    /**
     * @param vehicleData VehicleData
     * @param location Location
     * @param outVehicleData List
     */
    public synchronized void addSample (VehicleData vehicleData,
            Location location, List outVehicleData) {
        // A null sample discards any trip in progress before the exception is thrown, so the next
        // trip must start again with RIDE.
        if (vehicleData == null) {
            vehicleHistory = null;
            locationHistory = null;
            Logger2.debug("Compensator", "vehicledata is null.");
            throw new IllegalArgumentException();
        }
        VehicleData.VehicleType vehicleType =
                vehicleData.getVehicleType();

        // Record vehicle history
        if (vehicleType == VehicleData.VehicleType.RIDE) {
            // RIDE always opens a new trip and drops any unfinished one without compensation.
            vehicleHistory = new ArrayList();
            locationHistory = new ArrayList();
        }
        // Samples arriving outside a trip, either before any RIDE or after a STOP or WALK, are
        // ignored.
        if (vehicleHistory == null || locationHistory == null) {
            return;
        }
        vehicleHistory.add(new VehicleData(vehicleData));
        // A null placeholder keeps locationHistory the same size as vehicleHistory, so their
        // indices stay aligned.
        if (location != null) {
            locationHistory.add(new Location(location));
        } else {
            locationHistory.add(null);
        }

        // STOP or WALK closes the trip, and the closing sample is part of the history compensate
        // sees. outVehicleData is written only on such a call; every other call leaves it
        // untouched.
        if (vehicleType == VehicleData.VehicleType.STOP
                || vehicleType == VehicleData.VehicleType.WALK) {
            // Do compensation for this trip
            compensate(outVehicleData);
            // Clearing both lists ends the trip, so later samples are ignored until the next RIDE.
            vehicleHistory = null;
            locationHistory = null;
        }
    }
}
