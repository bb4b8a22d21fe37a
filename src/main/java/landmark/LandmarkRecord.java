/*
 * Holds a landmark, an integer kind, and a start and end time behind getters. It implements
 * Parcelable so it can travel in a Parcel, and CREATOR rebuilds it through the private Parcel
 * constructor.
 */
package landmark;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.welrirel.android.environment.db.data.LandmarkData;

public class LandmarkRecord implements Parcelable {

	protected LandmarkData landmark;
	protected int kind;
	protected long startTime;
	protected long endTime;

	public LandmarkRecord(LandmarkData landmark, int kind, long startTime, long endTime) {
		this.landmark = landmark;
		this.kind = kind;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	private LandmarkRecord(Parcel in) {
		// Reads the fields in the order writeToParcel writes them: landmark, kind, start, end.
		// Java evaluates constructor arguments left to right, so changing either order breaks the
		// round trip.
		this(in.readParcelable(LandmarkData.class.getClassLoader()), in.readInt(), in.readLong(), in.readLong());
	}

	public LandmarkData getLandmark() {
		return landmark;
	}

	public long getEndTime() {
		return endTime;
	}

	public int getKind() {
		return kind;
	}

	public long getStartTime() {
		return startTime;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Passes the flags on to the nested landmark, which then writes itself.
		dest.writeParcelable(landmark, flags);
		dest.writeInt(kind);
		dest.writeLong(startTime);
		dest.writeLong(endTime);
	}

	public static final Creator<LandmarkRecord> CREATOR = new Creator<LandmarkRecord>() {
		@Override
		public LandmarkRecord createFromParcel(Parcel source) {
			return new LandmarkRecord(source);
		}

		@Override
		public LandmarkRecord[] newArray(int size) {
			return new LandmarkRecord[size];
		}
	};
}
