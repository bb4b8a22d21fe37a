/*
 * Holds one schedule feed entry built from a provider row and carries it between components as a
 * Parcelable, with CREATOR rebuilding items through the private Parcel constructor. Fields are set
 * once in a constructor and then only read by getters, except that getLink replaces an empty link
 * with null.
 */
package epg.schedule;

import android.os.Parcel;
import android.os.Parcelable;

public class FeedItem implements Parcelable {
    public static final Creator<FeedItem> CREATOR = new Creator<FeedItem>() {
        public FeedItem createFromParcel(Parcel in) {
            return new FeedItem(in);
        }

        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };
    String area;
    long date;
    long end;
    int genre;
    int rank;
    long start;
    String station;
    String title;
    String titleKana;
    String link;

    /**
     * Reads fields in exactly the order writeToParcel writes them (area, date, title, titleKana,
     * rank, station, genre, link, start, end); changing one method without the other shifts every
     * later field.
     */
    private FeedItem(Parcel in) {
        this.area = in.readString();
        this.date = in.readLong();
        this.title = in.readString();
        this.titleKana = in.readString();
        this.rank = in.readInt();
        this.station = in.readString();
        this.genre = in.readInt();
        this.link = in.readString();
        this.start = in.readLong();
        this.end = in.readLong();
    }

    public FeedItem(String area, long date, String title, String titleKana, int rank, String station, int genre, String link, long start, long end) {
        this.area = area;
        this.date = date;
        this.title = title;
        this.titleKana = titleKana;
        this.rank = rank;
        this.station = station;
        this.genre = genre;
        this.link = link;
        this.start = start;
        this.end = end;
    }

    public String getArea() {
        return this.area;
    }

    public long getDate() {
        return this.date;
    }

    public long getEnd() {
        return this.end;
    }

    public int getGenre() {
        return this.genre;
    }

    /**
     * Only strings, longs and ints are written, so there are no file descriptors to flag.
     */
    public int describeContents() {
        return 0;
    }

    public int getRank() {
        return this.rank;
    }

    public long getStart() {
        return this.start;
    }

    public String getStation() {
        return this.station;
    }

    public String getTitle() {
        return this.title;
    }

    public String getTitleKana() {
        return this.titleKana;
    }

    /**
     * Stores null back in place of an empty link, so callers only need a null check; a null link
     * stays null.
     */
    public String getLink() {
        if (this.link != null) {
            if (this.link.isEmpty()) {
                this.link = null;
            }
        }
        return this.link;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.area);
        dest.writeLong(this.date);
        dest.writeString(this.title);
        dest.writeString(this.titleKana);
        dest.writeInt(this.rank);
        dest.writeString(this.station);
        dest.writeInt(this.genre);
        dest.writeString(this.link);
        dest.writeLong(this.start);
        dest.writeLong(this.end);
    }
}
