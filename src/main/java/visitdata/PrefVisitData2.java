package visitdata;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The prefecture visit that PrefVisitPlanner picks and stores under "prefVisitKey" for the
 * collector and the gadget: the prefecture, its visit count, the visit time, the days since the
 * previous visit (-1 on a first visit) and the completed region (flag 0 none, 1 a region, 2 all).
 */
public class PrefVisitData2 implements Parcelable {
    private final String code;
    private final String name;
    private final int count;
    private final long time;
    private final long lastTime;
    private final int visitDays;
    private final int areaFlag;
    private final int area;
    private final String areaName;

    public PrefVisitData2(String code, String name, int count, long time, long lastTime, int visitDays,
            int areaFlag, int area, String areaName) {
        this.code = code;
        this.name = name;
        this.count = count;
        this.time = time;
        this.lastTime = lastTime;
        this.visitDays = visitDays;
        this.areaFlag = areaFlag;
        this.area = area;
        this.areaName = areaName;
    }

    private PrefVisitData2(Parcel in) {
        this(in.readString(), in.readString(), in.readInt(), in.readLong(), in.readLong(), in.readInt(),
                in.readInt(), in.readInt(), in.readString());
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getLastName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public int getVisitCount() {
        return count;
    }

    public long getTime() {
        return time;
    }

    public long getUpdateDate() {
        return time;
    }

    public long getLastVisitTime() {
        return time;
    }

    public int getVisitDays() {
        return visitDays;
    }

    /** The days since the previous visit, as the gadget shows them. */
    public int getPlaceCount() {
        return visitDays;
    }

    public int getAreaFlag() {
        return areaFlag;
    }

    /** The name of the completed region, or null. */
    public String getRegion() {
        return areaName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
        dest.writeInt(count);
        dest.writeLong(time);
        dest.writeLong(lastTime);
        dest.writeInt(visitDays);
        dest.writeInt(areaFlag);
        dest.writeInt(area);
        dest.writeString(areaName);
    }

    public static final Creator<PrefVisitData2> CREATOR = new Creator<PrefVisitData2>() {
        @Override
        public PrefVisitData2 createFromParcel(Parcel in) {
            return new PrefVisitData2(in);
        }

        @Override
        public PrefVisitData2[] newArray(int size) {
            return new PrefVisitData2[size];
        }
    };
}
