package vehicle;

import app.db.HomesDao;

import app.util.EmopaLogFile;
import app.util.EventLogger;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import jp.co.welrirel.android.environment.db.contact.Vehicles;
import jp.co.welrirel.android.environment.db.data.VehicleData;
import jp.co.welrirel.android.environment.db.data.VehicleData.VehicleType;

/**
 * A class to maintain FIFO queue of VehicleData.
 * <p>
 * Components should add VehicleData to this queue and dequeue
 * periodically.
 */
public class VehicleTracker {

    /** Context used by this class*/
    private final Context context;

    /** Incoming Vehicle Data Queue*/
    private final Queue incomingQueue;

    /** Vehicle Data obtained last time*/
    private VehicleData lastVehicle;

    /** Compensator class*/
    private final Compensator compensator;

    /** Whether a ride started near home and TRAIN/CAR samples there are held back */
    private boolean rideActive = false;

    /** TRAIN/CAR samples held back while rideActive */
    private ArrayList pendingSamples = new ArrayList();

    /**
     * コンストラクタ
     *
     */
    public VehicleTracker (Context context) {
        this.context = context;
        // The queue is touched only inside the synchronized enqueue and processQueue, which keeps
        // this unsynchronized LinkedList consistent between the adding and draining threads.
        incomingQueue = (Queue) new LinkedList();
        lastVehicle = null;
        compensator = new Compensator(context);
    }

    /**
     * Store a vehicle data to history table.
     * 
     * @param vehicleData a VehicleData to store
     * @param location a Location of the vehicle
     * @param outVehicleData a List to store the stored vehicle data
     * @param outTrainOrCarData a List to store the recorded TRAIN or CAR data
     */
    private void recordVehicle (VehicleData vehicleData, Location location,
            List outVehicleData, List outTrainOrCarData) {
        // The very first sample has nothing to compare with and is always written.
        if (lastVehicle != null) {
            VehicleType lastVehicleType = lastVehicle.getVehicleType();
            VehicleType vehicleType = vehicleData.getVehicleType();
            // A repeat of the same type is not stored, but it still advances lastVehicle and
            // reaches the compensator, so the trip history keeps every sample.
            if (lastVehicleType == vehicleType) {
                // No change, nothing is written to DB.
                lastVehicle = vehicleData;
                compensator.addSample(vehicleData, location, outTrainOrCarData);
                return;
            }

            // CAR/TRAIN switches stay out of the DB; the compensator rewrites the whole trip when
            // it ends.
            if (lastVehicleType == VehicleType.CAR
                    && vehicleType == VehicleType.TRAIN
                    || lastVehicleType == VehicleType.TRAIN
                            && vehicleType == VehicleType.CAR) {
                // Train & Car, nothing is written to DB; the compensator resolves this.
                lastVehicle = vehicleData;
                compensator.addSample(vehicleData, location, outTrainOrCarData);
                return;
            }

            // These transitions are written below like any other change; the branches only add
            // logging.
            if ((lastVehicleType == VehicleType.WALK
                    || lastVehicleType == VehicleType.STOP)
                    && vehicleType == VehicleType.RIDE) {
                EmopaLogFile.logEvent(vehicleType.toInteger(), 0, 0, 0.0);

            } else if (lastVehicleType == VehicleType.STOP
                    && vehicleType == VehicleType.WALK
                    || lastVehicleType == VehicleType.WALK
                            && vehicleType == VehicleType.STOP
                    || lastVehicleType == VehicleType.RIDE
                            && (vehicleType == VehicleType.WALK || vehicleType == VehicleType.STOP)) {
                EventLogger.logVehicle("only written to DB.");

            }
        }

        // Record vehicle data
        ContentValues values = new ContentValues();
        values.put("VEHICLETYPE", vehicleData.getVehicleType()
                .toInteger());
        values.put("TIMESTAMP", vehicleData.getTimestamp());
        values.put("ACCURACY", vehicleData.getAccuracy());
        // Coordinates are left unset when location is null; Compensator matches such rows with "IS
        // NULL".
        if (location != null) {
            values.put("LATITUDE", location.getLatitude());
            values.put("LONGITUDE", location.getLongitude());
        }
        context.getContentResolver().insert(Vehicles.URI, values);
        if (outVehicleData != null) {
            outVehicleData.add(vehicleData);
        }
        lastVehicle = vehicleData;
        // Must follow the insert: when this sample ends a trip, the compensator finds and updates
        // rows by their stored column values.
        compensator.addSample(vehicleData, location, outTrainOrCarData);
    }

    /**
     * Add a vehicle to the queue.
     * 
     * @param vehicleType a VehicleType to add
     * @param accuracy accuracy of the vehicle
     * @param timestamp a time when the vehicle data generated, in Unix time (millisecond)
     */
    public void addVehicle (VehicleType vehicleType, int accuracy,
            long timestamp) {

        if (vehicleType == null) {
            throw new IllegalArgumentException("vehicleType is null");
        }

        // Coordinates are 0.0 here; the location is supplied per batch in processQueue.
        VehicleData vehicleData =
                new VehicleData(vehicleType, accuracy, 0.0D, 0.0D,
                        timestamp);

        enqueue(vehicleData);
    }

    /**
     * Enqueue a VehicleData to the queue.
     * 
     * @param vehicleData a VehicleData to add to the queue
     */
    public synchronized void enqueue (VehicleData vehicleData) {

        if (vehicleData == null) {
            throw new IllegalArgumentException("vehicleData is null");
        }

        if (vehicleData.getVehicleType() == null) {
            throw new IllegalArgumentException(
                    "VehicleType of vehicleData is null");
        }

        incomingQueue.add(new VehicleData(vehicleData));

        EmopaLogFile.logEvent(vehicleData.getVehicleType().toInteger(), 10,
                vehicleData.getAccuracy(), 0.0);

    }

    /**
     * @return the rideActive
     */
    public boolean isRiding () {
        // True only while TRAIN/CAR samples near home are being held back, not for every ride.
        return rideActive;
    }

    /**
     * Take vehicle data from queue and record them to the history table of DB.
     * 
     * @param location the most recent location
     * @param outVehicleData a List to store the stored vehicle data
     * @param outTrainOrCarData a List to store the recorded TRAIN or CAR data
     */
    synchronized public void processQueue (Location location,
            List outVehicleData, List outTrainOrCarData) {
        // Both lists end up holding only this call's results.
        if (outVehicleData != null) {
            outVehicleData.clear();
        }

        if (outTrainOrCarData != null) {
            outTrainOrCarData.clear();
        }

        // Once the location is beyond 100 m from home, held samples are flushed first, each with
        // the location saved when it was held.
        if (rideActive && !HomesDao.isWithin100mOfHome(context, location)) {
            for (Iterator iter = pendingSamples.iterator(); iter.hasNext();) {
                PendingSample pendingSample = (PendingSample) iter.next();
                recordVehicle(pendingSample.getVehicle(),
                        pendingSample.getLocation(), outVehicleData,
                        outTrainOrCarData);
            }
            pendingSamples.clear();
            rideActive = false;
        }

        // Every sample drained in one call is paired with the same location.
        for (VehicleData vehicleData = (VehicleData) incomingQueue.poll(); vehicleData != null; vehicleData =
                (VehicleData) incomingQueue.poll()) {

            if (vehicleData.getVehicleType() != null) {

                // During a held ride near home, TRAIN/CAR samples are held; away from home the
                // hold ends and the sample is recorded below after the held ones.
                if (rideActive && (vehicleData.getVehicleType() == VehicleType.TRAIN
                        || vehicleData.getVehicleType() == VehicleType.CAR)) {

                    if (HomesDao.isWithin100mOfHome(context, location)) {

                        PendingSample pendingSample =
                                new PendingSample(vehicleData, location);
                        pendingSamples.add(pendingSample);
                    } else {
                        rideActive = false;
                    }
                }

                // A STOP/WALK ending a ride that never left home drops the held samples; otherwise
                // they are recorded below in order.
                if (rideActive && (vehicleData.getVehicleType() == VehicleType.STOP
                        || vehicleData.getVehicleType() == VehicleType.WALK)) {

                    if (HomesDao.isWithin100mOfHome(context, location)) {
                        pendingSamples.clear();
                    }
                    rideActive = false;

                }

                // Held samples go first so the DB and compensator see samples in time order. While
                // still holding, other types such as RIDE are neither held nor recorded.
                if (!rideActive) {
                    for (Iterator iter = pendingSamples.iterator(); iter
                            .hasNext();) {
                        PendingSample pendingSample =
                                (PendingSample) iter.next();
                        recordVehicle(pendingSample.getVehicle(),
                                pendingSample.getLocation(), outVehicleData,
                                outTrainOrCarData);
                    }
                    pendingSamples.clear();
                    recordVehicle(vehicleData, location, outVehicleData,
                            outTrainOrCarData);
                    // The RIDE itself is recorded before holding starts, so the compensator's trip
                    // history begins with it.
                    if (vehicleData.getVehicleType() == VehicleType.RIDE
                            && HomesDao.isWithin100mOfHome(context, location)) {
                        rideActive = true;

                    }
                }

            }

        }

        // Keeps only the first TRAIN/CAR entry and every other entry, e.g. [RIDE, CAR, CAR, STOP]
        // becomes [RIDE, CAR, STOP].
        if (outTrainOrCarData != null && !outTrainOrCarData.isEmpty()) {
            boolean alreadyAdded = false;
            ArrayList result = new ArrayList();
            for (Iterator iter = outTrainOrCarData.iterator(); iter.hasNext();) {
                VehicleData vehicleData = (VehicleData) iter.next();
                if (vehicleData.getVehicleType() == VehicleType.TRAIN
                        || vehicleData.getVehicleType() == VehicleType.CAR) {
                    if (!alreadyAdded) {
                        result.add(vehicleData);
                        alreadyAdded = true;
                    }
                } else {
                    result.add(vehicleData);
                }
            }

            outTrainOrCarData.clear();
            outTrainOrCarData.addAll(result);
        }
    }

    /**
     * A vehicle sample held back together with its location.
     */
    public class PendingSample {

        /**
         * コンストラクタ
         * @param vehicle
         * @param location
         */
        public PendingSample (
                VehicleData vehicle, Location location) {
            this.vehicle = vehicle;
            this.location = location;
        }

        private Location location;

        private VehicleData vehicle;

        /**
         * @return the location
         */
        public Location getLocation () {
            return location;
        }

        /**
         * @return the vehicle
         */
        public VehicleData getVehicle () {
            return vehicle;
        }
    }
}
