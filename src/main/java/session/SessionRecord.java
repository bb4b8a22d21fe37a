/*
 * Holds one session's start and end times, its duration and a completion flag, and passes them
 * between components as a Parcelable. writeToParcel and the Parcel constructor must keep the same
 * field order: three longs, then the flag as one byte.
 */
package session;

import android.os.Parcel;
import android.os.Parcelable;

public class SessionRecord implements Parcelable {

    private long startTime;
    private long endTime;
    /**
     * Stored as given, not computed from startTime and endTime.
     */
    private long durationMillis;
    private boolean completed;

    // コンストラクタ
    public SessionRecord(long startTime, long endTime, long durationMillis, boolean completed) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.durationMillis = durationMillis;
        this.completed = completed;
    }

    // --- Parcelable 実装 ---
    private SessionRecord(Parcel in) {
        startTime = in.readLong();
        endTime = in.readLong();
        durationMillis = in.readLong();
        // Any non-zero byte reads as true; writeToParcel writes only 1 or 0.
        completed = in.readByte() != 0;
    }

    public static final Creator<SessionRecord> CREATOR = new Creator<SessionRecord>() {
        @Override
        public SessionRecord createFromParcel(Parcel in) {
            return new SessionRecord(in);
        }

        @Override
        public SessionRecord[] newArray(int size) {
            return new SessionRecord[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeLong(durationMillis);
        dest.writeByte((byte) (completed ? 1 : 0));
    }
}
