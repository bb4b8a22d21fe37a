/*
 * A mutable record of one event, with its text, genre, position, validity period, city and town
 * fields. It can travel between components as a Parcelable and can be turned into ContentValues
 * for a database row. The parcel constructor must read the 27 values in exactly the order and
 * types that writeToParcel writes them. Any field added to one side but not the other shifts every
 * later read. The no-argument constructor gives an empty instance whose numbers are 0 and whose
 * strings are null.
 */
package jp.co.welrirel.android.environment.db.contact

import android.content.ContentValues
import android.os.Parcel
import android.os.Parcelable

class EventInfo2Data(
    var index: Int,
    var address: String?,
    var date: String?,
    var desc: String?,
    var name: String?,
    var read_name: String?,
    var genre: String?,
    var preword_genre: String?,
    var genre_speak: String?,
    var latitude: Double,
    var longitude: Double,
    var imageUrl: String?,
    var provider: String?,
    var schema: String?,
    var url: String?,
    var period_end: Long,
    var period_start: Long,
    var place: String?,
    var preword_place: String?,
    var city_code: String?,
    var city_name: String?,
    var city_name_pronounce: String?,
    var town_name: String?,
    var town_name_pronounce: String?,
    var duplicate: String?,
    var expire: Long,
    var embedding: String?,
) : Parcelable {

    constructor() : this(0, null, null, null, null, null, null, null, null, 0.0, 0.0, null, null, null, null, 0, 0, null, null, null, null, null, null, null, null, 0, null)

    /**
     * The read order is an Int, 8 strings, 2 doubles, 4 strings, 2 longs, 8 strings, a long and a
     * string. This mirrors writeToParcel field by field.
     */
    constructor(parcel: Parcel) : this(
    parcel.readInt(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
    parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readDouble(),
    parcel.readDouble(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
    parcel.readLong(), parcel.readLong(), parcel.readString(), parcel.readString(), parcel.readString(),
    parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
    parcel.readLong(), parcel.readString()
    )

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents() = 0

    // 書き込み処理を実装します。
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        // When dest is null, nothing is written.
        dest?.run {
            writeInt(index)
            writeString(address)
            writeString(date)
            writeString(desc)
            writeString(name)
            writeString(read_name)
            writeString(genre)
            writeString(preword_genre)
            writeString(genre_speak)
            writeDouble(latitude)
            writeDouble(longitude)
            writeString(imageUrl)
            writeString(provider)
            writeString(schema)
            writeString(url)
            // period_end is written before period_start, which matches the constructor's parameter
            // order.
            writeLong(period_end)
            writeLong(period_start)
            writeString(place)
            writeString(preword_place)
            writeString(city_code)
            writeString(city_name)
            writeString(city_name_pronounce)
            writeString(town_name)
            writeString(town_name_pronounce)
            writeString(duplicate)
            writeLong(expire)
            writeString(embedding)
        }
    }

    // ContentValues に変換する
    fun toContentValues(): ContentValues =
        ContentValues().apply {
            // Most column names equal the property names, but a few differ. index goes to
            // "_index", genre_speak to "read_genre", imageUrl to "image_url", and the two
            // pronounce fields go to "city_read_name" and "town_read_name".
            put("_index", index)
            put("address", address)
            put("date", date)
            put("desc", desc)
            put("name", name)
            put("read_name", read_name)
            put("genre", genre)
            put("preword_genre", preword_genre)
            put("read_genre", genre_speak)
            put("latitude", latitude)
            put("longitude", longitude)
            put("image_url", imageUrl)
            put("provider", provider)
            put("schema", schema)
            put("url", url)
            put("period_end", period_end)
            put("period_start", period_start)
            put("place", place)
            put("preword_place", preword_place)
            put("city_code", city_code)
            put("city_name", city_name)
            put("city_read_name", city_name_pronounce)
            put("town_name", town_name)
            put("town_read_name", town_name_pronounce)
            put("duplicate", duplicate)
            put("expire", expire)
            put("embedding", embedding)
        }

/**
 * A companion named CREATOR supplies the static CREATOR field that Android's Parcelable mechanism
 * looks up. createFromParcel simply delegates to the parcel constructor.
 */
companion object CREATOR : Parcelable.Creator<EventInfo2Data> {

        // ANDROIDのparcelableに対応したcreateFromParcelを実装します。
        override fun createFromParcel(parcel: Parcel): EventInfo2Data {
            return EventInfo2Data(parcel)
        }

        // ANDROIDのparcelableに対応したnewArrayを実装します。
        override fun newArray(size: Int): Array<EventInfo2Data?> {
            // The array starts filled with nulls, and the caller fills each slot.
            return arrayOfNulls(size)
        }

}
}
