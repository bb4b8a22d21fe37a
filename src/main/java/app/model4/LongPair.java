/*
 * Immutable pair of longs that can be written to a Parcel and rebuilt from one.
 */
package app.model4;

import android.os.Parcel;
import android.os.Parcelable;

public class LongPair implements Parcelable {
  private final long second;
  private final long first;

  public LongPair(long first, long second) {
    this.first = first;
    this.second = second;
  }

  private LongPair(Parcel in) {
    // Java evaluates arguments left to right, so first is read before second, matching the order
    // writeToParcel writes them.
    this(in.readLong(), in.readLong());
  }

  /**
   * Only second has a getter; first is reachable only through the Parcel.
   */
  public long getSecond() {
    return second;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(first);
    dest.writeLong(second);
  }

  public static final Creator<LongPair> CREATOR = new Creator<LongPair>() {
    @Override
    public LongPair createFromParcel(Parcel in) {
      return new LongPair(in);
    }

    @Override
    public LongPair[] newArray(int size) {
      return new LongPair[size];
    }
  };
}
