/*
 * Parcelable value holding a base time, one further time and a repeating flag. The flag decides
 * where the second value lands: repeating stores it as endTime, otherwise as startTime, and the
 * other field stays 0. The parcel form is baseTime, the stored value, then a 1 or 0 byte, and it
 * is read back in that order through the public constructor.
 */
package app.model3;

import android.os.Parcel;
import android.os.Parcelable;

public class TimeSpan implements Parcelable {
  private long baseTime;
  private long endTime;
  private boolean repeating;
  private long startTime;

  public TimeSpan(long baseTime, long timeSpan, boolean repeating) {
    super();
    this.repeating = repeating;
    this.baseTime = baseTime;
    if (repeating) {
      this.endTime = timeSpan;
    } else {
      this.startTime = timeSpan;
    }
  }

  private TimeSpan(Parcel parcel) {
    // Java evaluates arguments left to right, so the three reads match the write order in
    // writeToParcel; reordering either side would swap values.
    this(parcel.readLong(), parcel.readLong(), parcel.readByte() == 1 ? true : false);
  }

  public long getEndTime() {
    return endTime;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getBaseTime() {
    return baseTime;
  }

  public boolean isRepeating() {
    return repeating;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeLong(baseTime);
    // Writes whichever time the constructor filled, e.g. repeating true with timeSpan 500 writes
    // 500, which reads back as endTime 500.
    if (repeating) {
      parcel.writeLong(endTime);
    } else {
      parcel.writeLong(startTime);
    }
    parcel.writeByte((byte) (repeating ? 1 : 0));
  }

  public static final Parcelable.Creator<TimeSpan> CREATOR = new Parcelable.Creator() {
    @Override
    public TimeSpan[] newArray(int size) {
      return new TimeSpan[size];
    }

    @Override
    public TimeSpan createFromParcel(Parcel parcel) {
      return new TimeSpan(parcel);
    }
  };
}
