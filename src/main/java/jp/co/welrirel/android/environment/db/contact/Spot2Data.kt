/*
 * Carries one spot record as mutable fields that move three ways: into a Parcel through
 * writeToParcel and back through the parcel constructor via CREATOR, into ContentValues for a
 * database write, and through getBERTWeight, which parses the comma-separated embedding and scores
 * it against a caller's vector. The order of parcel reads and writes must stay identical, because
 * Parcel values carry no field names.
 */
package jp.co.welrirel.android.environment.db.contact

import android.content.ContentValues
import android.os.Parcel
import android.os.Parcelable

class Spot2Data : Parcelable {
    var index: Int = 0
    var name: String? = null
    var read_name: String? = null
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var url: String? = null
    var provider: String? = null
    var city_code: String? = null
    var access: String? = null
    var address: String? = null
    var genre: String? = null
    var desc: String? = null
    var updatedAt: Long = 0L
    var schema: String? = null
    var kind: String? = null
    var embedding: String? = null

    constructor(
        index: Int,
        name: String?,
        read_name: String?,
        latitude: Double,
        longitude: Double,
        url: String?,
        provider: String?,
        city_code: String?,
        access: String?,
        address: String?,
        genre: String?,
        desc: String?,
        updatedAt: Long,
        schema: String?,
        kind: String?,
        embedding: String?
    ) {
        this.index = index
        this.name = name
        this.read_name = read_name
        this.latitude = latitude
        this.longitude = longitude
        this.url = url
        this.provider = provider
        this.city_code = city_code
        this.access = access
        this.address = address
        this.genre = genre
        this.desc = desc
        this.updatedAt = updatedAt
        this.schema = schema
        this.kind = kind
        this.embedding = embedding
    }

    /**
     * Leaves every field at its default, so the strings stay null and the numbers zero until they
     * are set.
     */
    constructor()

    /**
     * Reads in exactly the order writeToParcel writes. Adding or reordering a field in only one of
     * the two shifts every later value.
     */
    constructor(parcel: Parcel) {
        index = parcel.readInt()
        name = parcel.readString()
        read_name = parcel.readString()
        latitude = parcel.readDouble()
        longitude = parcel.readDouble()
        url = parcel.readString()
        provider = parcel.readString()
        city_code = parcel.readString()
        access = parcel.readString()
        address = parcel.readString()
        genre = parcel.readString()
        desc = parcel.readString()
        updatedAt = parcel.readLong()
        schema = parcel.readString()
        kind = parcel.readString()
        embedding = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * With a null parcel every safe call is skipped and nothing is written.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeInt(index)
        parcel?.writeString(name)
        parcel?.writeString(read_name)
        parcel?.writeDouble(latitude)
        parcel?.writeDouble(longitude)
        parcel?.writeString(url)
        parcel?.writeString(provider)
        parcel?.writeString(city_code)
        parcel?.writeString(access)
        parcel?.writeString(address)
        parcel?.writeString(genre)
        parcel?.writeString(desc)
        parcel?.writeLong(updatedAt)
        parcel?.writeString(schema)
        parcel?.writeString(kind)
        parcel?.writeString(embedding)
    }

    /**
     * A null embedding skips the split and gives an empty array. An empty or malformed one throws
     * on toFloat, and the list is then cleared, so no partial vector is returned.
     */
    private fun getEmbeddingFloatArray(): FloatArray {
        val result = mutableListOf<Float>()
        try {
            embedding?.split(",")?.forEach { result.add(it.toFloat()) }
        } catch (e: java.lang.NumberFormatException) {
            result.clear()
        }
        return result.toFloatArray()
    }

    // Dot product of the given vector and this spot's embedding; 0 when sizes differ
    fun getBERTWeight(bertList: FloatArray?): Float {
        val embeddingArray = getEmbeddingFloatArray()
        // A null or empty input returns 0 even when the embedding is empty too. Any parse failure
        // empties the embedding, so a nonempty input then fails the size check.
        if (bertList == null || bertList.isEmpty()
            || bertList.size != embeddingArray.size) {
            return 0.0f
        }

        // For input [1, 2] and embedding "0.5,0.25", the products are 0.5 and 0.5, giving 1.0.
        return bertList.mapIndexed { index, value ->
            value * embeddingArray[index]
        }.sum()
    }

    /**
     * Keys are database column names. The index goes under "_index" and updatedAt under
     * "updated_at", and null strings are stored as nulls.
     */
    fun toContentValues(): ContentValues {
        val values = ContentValues()
        values.put("_index", index)
        values.put("name", name)
        values.put("read_name", read_name)
        values.put("latitude", latitude)
        values.put("longitude", longitude)
        values.put("url", url)
        values.put("provider", provider)
        values.put("city_code", city_code)
        values.put("access", access)
        values.put("address", address)
        values.put("genre", genre)
        values.put("desc", desc)
        values.put("updated_at", updatedAt)
        values.put("schema", schema)
        values.put("kind", kind)
        values.put("embedding", embedding)
        return values
    }

    /**
     * It is named CREATOR so that Android's Parcelable lookup finds it as the static field. It
     * rebuilds spots through the parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<Spot2Data> {
        override fun createFromParcel(parcel: Parcel): Spot2Data {
            return Spot2Data(parcel)
        }

        override fun newArray(size: Int): Array<Spot2Data?> {
            return arrayOfNulls(size)
        }
    }
}
