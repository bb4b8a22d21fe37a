/*
 * Holds one locally stored place entry made of an index, a rank and descriptive text fields. The
 * class converts that entry into ContentValues for a database write, and to and from a Parcel for
 * passing between Android components. The Parcel constructor must read the fields in the same
 * order and with the same types as writeToParcel writes them, because values are matched only by
 * position.
 */
package jp.co.welrirel.android.environment.db.contact

import android.content.ContentValues
import android.os.Parcel
import android.os.Parcelable

class GourmetLocalData(
					var index: Int = 0,
					var name: String? = null,
					var read_name: String? = null,
					var rank: Int = 0,
					var detailUrl: String? = null,
					var overview: String? = null,
					var detail: String? = null,
					var pref: String? = null,
					var area: String? = null,
					var place: String? = null,
					var url: String? = null,
					var season: String? = null,
					var genre: String? = null,
					var registerer: String? = null,
					var remark: String? = null,
					var provider: String? = null
					) : Parcelable{

	/**
	 * Positional reads: the fourth value is the rank Int, matching the writeInt(rank) that
	 * writeToParcel makes fourth. Any change to the field order must be made in both methods.
	 */
	constructor(parcel: Parcel) : this(
			parcel.readInt(),
			parcel.readString(),
			parcel.readString(),
			parcel.readInt(),
			parcel.readString(),
			parcel.readString(),
			parcel.readString(),
			parcel.readString(),
			parcel.readString(),
			parcel.readString(),
			parcel.readString(),
			parcel.readString(),
			parcel.readString(),
			parcel.readString(),
			parcel.readString(),
			parcel.readString())


	override fun describeContents(): Int {
		return 0
	}

	/**
	 * Keys are table column names, for example detailUrl becomes detail_url. The property
	 * read_name keeps its snake_case name, and null text fields are put as null values.
	 */
	fun toContentValues(): ContentValues {
		//Android標準ライブラリのContentValuesを生成
		var contentValues = ContentValues()
		contentValues.put("_index", index)
		contentValues.put("name", name)
		contentValues.put("read_name", read_name)
		contentValues.put("rank", rank)
		contentValues.put("detail_url", detailUrl)
		contentValues.put("overview", overview)
		contentValues.put("detail", detail)
		contentValues.put("pref", pref)
		contentValues.put("area", area)
		contentValues.put("place", place)
		contentValues.put("url", url)
		contentValues.put("season", season)
		contentValues.put("genre", genre)
		contentValues.put("registerer", registerer)
		contentValues.put("remark", remark)
		contentValues.put("provider", provider)
		return contentValues
	}

	/**
	 * Does nothing when the parcel is null.
	 */
	override fun writeToParcel(parcel: Parcel?, flags: Int) {
		parcel?.let {
			parcel.writeInt(index)
			parcel.writeString(name)
			parcel.writeString(read_name)
			parcel.writeInt(rank)
			parcel.writeString(detailUrl)
			parcel.writeString(overview)
			parcel.writeString(detail)
			parcel.writeString(pref)
			parcel.writeString(area)
			parcel.writeString(place)
			parcel.writeString(url)
			parcel.writeString(season)
			parcel.writeString(genre)
			parcel.writeString(registerer)
			parcel.writeString(remark)
			parcel.writeString(provider)
		}

	}

	/**
	 * Named CREATOR so Android finds it as the static Parcelable creator field.
	 */
	companion object CREATOR : Parcelable.Creator<GourmetLocalData> {
		override fun createFromParcel(parcel: Parcel): GourmetLocalData {
			return GourmetLocalData(parcel)
		}

		override fun newArray(size: Int): Array<GourmetLocalData?> {
			return arrayOfNulls(size)
		}
	}
}
