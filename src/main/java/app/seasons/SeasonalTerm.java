/*
 * Holds a term's name and reading and flattens them into an Android Parcel, from which CREATOR
 * rebuilds them. writeToParcel writes the name and then the reading, and the private Parcel
 * constructor reads them back in that same order, so the two must be changed together.
 */
package app.seasons;

import android.os.Parcel;
import android.os.Parcelable;

public class SeasonalTerm implements Parcelable {
	public static final Parcelable.Creator<SeasonalTerm> CREATOR = new Parcelable.Creator<SeasonalTerm>() {
		@Override
		public final SeasonalTerm createFromParcel(final Parcel parcel) {
			return new SeasonalTerm(parcel);
		}

		@Override
		public final SeasonalTerm[] newArray(final int size) {
			return new SeasonalTerm[size];
		}
	};
	private String name;
	private String reading;

	public SeasonalTerm(final String name, final String reading) {
		this.name = name;
		this.reading = reading;
	}

	private SeasonalTerm(final Parcel parcel) {
		this(parcel.readString(), parcel.readString());
	}

	public String getName() {
		return this.name;
	}

	public String getReading() {
		return this.reading;
	}

	@Override public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel(final Parcel parcel, final int flags) {
		parcel.writeString(this.name);
		parcel.writeString(this.reading);
	}
}
