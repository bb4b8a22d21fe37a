/*
 * Carries one place record with coordinates, descriptive text, price, rating and review figures,
 * and converts it two ways. One way is into ContentValues keyed by snake_case column names for a
 * database or provider write. The other is through a Parcel for passing between Android
 * components, where CREATOR.createFromParcel calls the Parcel constructor to rebuild what
 * writeToParcel wrote. Because a Parcel carries no field names, those two methods must list the
 * fields in exactly the same order and with the same types.
 */
package jp.co.welrirel.android.environment.db.contact

import android.content.ContentValues
import android.os.Parcel
import android.os.Parcelable

class GourmetData(
    var index: Int = 0,
    var name: String? = null,
    var readName: String? = null,
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var url: String? = null,
    var provider: String? = null,
    var cityCode: String? = null,
    var access: String? = null,
    var address: String? = null,
    var genre: String? = null,
    var desc: String? = null,
    var price: String? = null,
    var rankRate: Double = 0.0,
    var reviewNum: Int = 0,
    var reviewDate: Long = 0,
    var updatedAt: Long = 0,
    var schema: String? = null,
    var kind: String? = null
) : Parcelable {

  /**
   * Reads values by position: the third read fills readName because writeToParcel writes readName
   * third, and the fourteenth read is the rankRate double. Adding, removing or reordering a field
   * in only one of the two methods shifts every later value into the wrong property or type.
   */
  constructor(parcel: Parcel) : this(
          parcel.readInt(),
          parcel.readString(),
          parcel.readString(),
          parcel.readDouble(),
          parcel.readDouble(),
          parcel.readString(),
          parcel.readString(),
          parcel.readString(),
          parcel.readString(),
          parcel.readString(),
          parcel.readString(),
          parcel.readString(),
          parcel.readString(),
          parcel.readDouble(),
          parcel.readInt(),
          parcel.readLong(),
          parcel.readLong(),
          parcel.readString(),
          parcel.readString())

  /**
   * Zero declares that the parcel holds no file descriptors.
   */
  override fun describeContents(): Int {
    return 0
  }

  /**
   * Column keys use snake_case where property names use camelCase, for example readName becomes
   * read_name. Null strings are put as null values, and numeric fields never set are stored as
   * their default of 0.
   */
  fun toContentValues(): ContentValues {
    //Android標準ライブラリのContentValuesを生成
    var contentValues = ContentValues()
    contentValues.put("_index", index)
    contentValues.put("name", name)
    contentValues.put("read_name", readName)
    contentValues.put("latitude", latitude)
    contentValues.put("longitude", longitude)
    contentValues.put("url", url)
    contentValues.put("provider", provider)
    contentValues.put("city_code", cityCode)
    contentValues.put("access", access)
    contentValues.put("address", address)
    contentValues.put("genre", genre)
    contentValues.put("desc", desc)
    contentValues.put("price", price)
    contentValues.put("rank_rate", rankRate)
    contentValues.put("review_num", reviewNum)
    contentValues.put("review_date", reviewDate)
    contentValues.put("updated_at", updatedAt)
    contentValues.put("schema", schema)
    contentValues.put("kind", kind)
    return contentValues
  }

  /**
   * A null parcel is skipped, so nothing is written and no exception is raised.
   */
  override fun writeToParcel(parcel: Parcel?, flags: Int) {
    parcel?.let {
      parcel.writeInt(index)
      parcel.writeString(name)
      parcel.writeString(readName)
      parcel.writeDouble(latitude)
      parcel.writeDouble(longitude)
      parcel.writeString(url)
      parcel.writeString(provider)
      parcel.writeString(cityCode)
      parcel.writeString(access)
      parcel.writeString(address)
      parcel.writeString(genre)
      parcel.writeString(desc)
      parcel.writeString(price)
      parcel.writeDouble(rankRate)
      parcel.writeInt(reviewNum)
      parcel.writeLong(reviewDate)
      parcel.writeLong(updatedAt)
      parcel.writeString(schema)
      parcel.writeString(kind)
    }

  }

  /**
   * Naming the companion CREATOR exposes it as the static CREATOR field that Android looks up when
   * it rebuilds the object from a Parcel.
   */
  companion object CREATOR : Parcelable.Creator<GourmetData> {
    override fun createFromParcel(parcel: Parcel): GourmetData {
      return GourmetData(parcel)
    }

    /**
     * Returns an array of the requested size with every slot null.
     */
    override fun newArray(size: Int): Array<GourmetData?> {
      return arrayOfNulls(size)
    }
  }
}
