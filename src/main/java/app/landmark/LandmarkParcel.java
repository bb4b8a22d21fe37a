/*
 * Carries a landmark distance record and three text values across a Parcel.
 */
package app.landmark;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.welrirel.android.environment.db.data.LandmarkDistanceData;

public class LandmarkParcel implements Parcelable {

    // Creator
    public static final Creator<LandmarkParcel> CREATOR = new Creator<>() {
        @Override
        public LandmarkParcel createFromParcel(Parcel p) {
            return new LandmarkParcel(p);
        }

        @Override
        public LandmarkParcel[] newArray(int size) {
            return new LandmarkParcel[size];
        }
    };

    private final String text1;
    private final String text2;
    private final String text3;
    private final LandmarkDistanceData landmark;

    public LandmarkParcel(LandmarkDistanceData landmark, String text1, String text2, String text3) {
        this.landmark = landmark;
        this.text1 = text1;
        this.text2 = text2;
        this.text3 = text3;
    }

    private LandmarkParcel(Parcel p) {
        // Reads in the order writeToParcel writes: the landmark first, through its own class
        // loader, then the three strings.
        this(
                (LandmarkDistanceData) p.readParcelable(LandmarkDistanceData.class.getClassLoader()),
                p.readString(),
                p.readString(),
                p.readString()
        );
    }

    public String getText3() {
        return text3;
    }

    public String getText1() {
        return text1;
    }

    public String getText2() {
        return text2;
    }

    public LandmarkDistanceData getLandmark() {
        return landmark;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        // This order must match the reading constructor; the landmark is written with the same
        // flags this call received.
        p.writeParcelable(landmark, flags);
        p.writeString(text1);
        p.writeString(text2);
        p.writeString(text3);
    }
}
