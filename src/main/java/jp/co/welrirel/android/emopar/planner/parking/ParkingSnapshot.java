/*
 * Holds a parked location, the time it was saved and the distance array from the navigator, and
 * carries them through a Parcel. writeToParcel and the Parcel constructor must keep the same
 * order: location, timestamp, distances. The distance getters return 0 until distances are set;
 * the setters are protected and called by the planner in the same package.
 */
package jp.co.welrirel.android.emopar.planner.parking;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class ParkingSnapshot implements Parcelable {
    public static final Creator<ParkingSnapshot> CREATOR = new Creator<ParkingSnapshot>() {
        @Override
        public ParkingSnapshot createFromParcel(Parcel parcel) {
            return new ParkingSnapshot(parcel);
        }

        @Override
        public ParkingSnapshot[] newArray(int size) {
            return new ParkingSnapshot[size];
        }
    };
    /**
     * Index 0 is the total distance and index 1 the last distance, as the getters read them.
     */
    private float[] distances;
    private Location location;
    private long timestamp;

    public ParkingSnapshot() {
        this.location = null;
        this.timestamp = 0;
        this.distances = null;
    }

    public ParkingSnapshot(Location location, long timestamp, float[] distances) {
        this.location = location;
        this.timestamp = timestamp;
        this.distances = distances;
    }

    private ParkingSnapshot(Parcel p) {
        // Reads fields in the order writeToParcel writes them; changing one side alone corrupts
        // the other.
        this.location = (Location) p.readParcelable(Location.class.getClassLoader());
        this.timestamp = p.readLong();
        // A null array written by writeFloatArray comes back as null here.
        this.distances = p.createFloatArray();
    }

    public float getLastDistance() {
        if (this.distances == null) {
            return 0.0f;
        }
        // Needs an array of at least two elements once it is non-null.
        return this.distances[1];
    }

    public float getTotalDistance() {
        if (this.distances == null) {
            return 0.0f;
        }
        return this.distances[0];
    }

    public Location getLocation() {
        return this.location;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected void setDistances(float[] distances) {
        this.distances = distances;
    }

    protected void setLocationAndTime(Location location, long timestamp) {
        this.location = location;
        this.timestamp = timestamp;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.location, flags);
        dest.writeLong(this.timestamp);
        dest.writeFloatArray(this.distances);
    }
}
