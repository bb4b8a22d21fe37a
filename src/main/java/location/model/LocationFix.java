/*
 * Parcelable holder for an Android Location plus horizontal and vertical accuracy values.
 * writeToParcel writes the location and then the two floats, and the private Parcel constructor,
 * reached through CREATOR, reads them back in that same order.
 */
package location.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class LocationFix implements Parcelable {
    private final Location location;
    private final float accuracyHorizontal;
    private final float accuracyVertical;

    public LocationFix(Location location, float accuracyHorizontal,
                       float accuracyVertical) {
        this.location = location;
        this.accuracyHorizontal = accuracyHorizontal;
        this.accuracyVertical = accuracyVertical;
    }

    private LocationFix(Parcel in) {
        // Java evaluates arguments left to right, so the location is read before horizontal and
        // then vertical accuracy, matching writeToParcel.
        this((Location) in.readParcelable(Location.class.getClassLoader()), in.readFloat(),
                in.readFloat());
    }

    public float getAccuracyHorizontal() {
        return accuracyHorizontal;
    }

    public float getAccuracyVertical() {
        return accuracyVertical;
    }

    /**
     * Parcel unpacking looks up this static field by name to rebuild instances.
     */
    public static final Creator<LocationFix> CREATOR = new Creator<LocationFix>() {
        @Override
        public LocationFix createFromParcel(Parcel in) {
            return new LocationFix(in);
        }

        @Override
        public LocationFix[] newArray(int size) {
            return new LocationFix[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.location, flags);
        dest.writeFloat(this.accuracyHorizontal);
        dest.writeFloat(this.accuracyVertical);
    }
}
