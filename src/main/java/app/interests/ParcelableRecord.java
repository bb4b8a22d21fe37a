/*
 * Holds a record's name, title, subtitle, type, count, level, index, extra text and timestamp,
 * passable between components as a Parcelable.
 */
package app.interests;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableRecord implements Parcelable {

    private final String name;
    private final String title;
    private final String subtitle;
    private final int type;
    private final int count;
    private final int level;
    private final int index;
    private final String extra;
    /**
     * Stays 0 unless a constructor that takes a timestamp sets it.
     */
    private long timestamp = 0;

    /**
     * Lets Parcel readers rebuild instances through the private Parcel constructor.
     */
    public static final Creator<ParcelableRecord> CREATOR = new Creator<>() {
        @Override
        public ParcelableRecord createFromParcel(Parcel p) {
            return new ParcelableRecord(p);
        }

        @Override
        public ParcelableRecord[] newArray(int size) {
            return new ParcelableRecord[size];
        }
    };

    /**
     * Uses name as the title, with count 0, null subtitle and extra, and timestamp 0.
     */
    public ParcelableRecord(String name, int type, int level, int index) {
        this.name = name;
        this.title = name;
        this.subtitle = null;
        this.type = type;
        this.count = 0;
        this.level = level;
        this.index = index;
        this.extra = null;
    }

    public ParcelableRecord(String name, String title, int type, int level, int index, String extra, long timestamp) {
        this.name = name;
        this.title = title;
        this.subtitle = null;
        this.type = type;
        this.count = 0;
        this.level = level;
        this.index = index;
        this.extra = extra;
        this.timestamp = timestamp;
    }

    public ParcelableRecord(String name, String title, String subtitle, int type, int count, int level, int index, String extra, long timestamp) {
        this.name = name;
        this.title = title;
        this.subtitle = subtitle;
        this.type = type;
        this.count = count;
        this.level = level;
        this.index = index;
        this.extra = extra;
        this.timestamp = timestamp;
    }

    /**
     * Reads a string and three ints in the order writeToParcel wrote them, and passes them as
     * name, type, level and index to the four-argument constructor.
     */
    private ParcelableRecord(Parcel p) {
        this(p.readString(), p.readInt(), p.readInt(), p.readInt());
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getIndex() {
        return index;
    }

    public String getExtra() {
        return extra;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getType() {
        return type;
    }

    public int getLevel() {
        return level;
    }

    public String getTitle() {
        return title;
    }

    public int getCount() {
        return count;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        // Four values are written: title, type, level and index; any change here needs the same
        // order in the reading constructor.
        p.writeString(title);
        p.writeInt(type);
        p.writeInt(level);
        p.writeInt(index);
    }
}
