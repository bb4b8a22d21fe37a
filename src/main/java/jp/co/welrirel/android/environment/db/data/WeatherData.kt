/*
 * Holds one weather forecast record, with defaults for every property: empty strings for text and
 * zero for numbers. It can be passed between Android components as a Parcelable. writeToParcel
 * writes all 29 properties in primary-constructor order, and the Parcel constructor, called
 * through CREATOR, reads them back positionally. Latitude and longitude are strings here and
 * travel through the parcel as strings.
 */
package jp.co.welrirel.android.environment.db.data

import android.os.Parcel
import android.os.Parcelable

/**
 * 天気予報データ
 */
class WeatherData(
    /** 周辺地域 */
    var area:String? = "",
    /** 天気概況文 */
    var description:String? = "",
    /** 天気大分類 */
    var mainCategory:String? = "",
    /** 天気小分類 */
    var subCategory:String? = "",
    /** 天気予報コード */
    var weatherCode:Int = 0,
    /** 最高気温 */
    var maxTemp:Float = 0.0f,
    /** 最低気温 */
    var minTemp:Float = 0.0f,
    /** 最高体感気温 */
    var feelMaxTemp:Float = 0.0f,
    /** 最低体感気温 */
    var feelMinTemp:Float = 0.0f,
    /** 降水確率 */
    var rainProbability:Int = 0,
    /** UV指数 */
    var uVLevel:Int = 0,
    /** 地域 */
    var locale:String? = "",
    /** 言語コード */
    var language:String? = "",
    /** URL */
    var url:String? = "",
    /** ソース */
    var source:String? = "",
    /** 緯度 */
    var latitude:String? = "",
    /** 経度 */
    var longitude:String? = "",
    /** DB登録条件 */
    var reason:String? = "",
    /** 画像カテゴリ */
    var imageCategory:String? = "",
    /** アイコン */
    var icon:String? = "",
    /** 草アレルギー指数 */
    var grassLevel:Int = 0,
    /** ブタクサアレルギー指数 */
    var ragweedLevel:Int = 0,
    /** 木アレルギー指数 */
    var treeLevel:Int = 0,
    /** 日出 */
    var sunriseTime:Long = 0,
    /** 日没 */
    var sunsetTime:Long = 0,
    /** 有効期限 */
    var expireTime:Long = 0,
    /** データ時刻のタイムスタンプ */
    var targetTimeStamp:Long = 0,
    /** コメント */
    var comment:String? = "",
    /** コメント時間のタイムスタンプ */
    var commentTime:Long = 0
)
    : Parcelable {

    /**
     * A companion object named CREATOR supplies the static field Android uses to rebuild a
     * parcelled WeatherData.
     */
    companion object CREATOR : Parcelable.Creator<WeatherData> {
        override fun createFromParcel(parcel: Parcel): WeatherData {
            return WeatherData(parcel)
        }

        override fun newArray(size: Int): Array<WeatherData?> {
            // The returned array holds only nulls, one per requested slot.
            return arrayOfNulls(size)
        }
    }

    /**
     * Every argument is given by position, so the primary constructor's defaults never apply. A
     * string written as null comes back as null, not as an empty string. The sequence is 4
     * strings, 1 Int, 4 Floats, 2 Ints, 9 strings, 3 Ints, 4 Longs, 1 string and 1 Long, which
     * must match writeToParcel exactly.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readInt(),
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
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readString(),
        parcel.readLong()
    )

    override fun describeContents(): Int {
        // Zero declares no file descriptors or other special objects in the parcel.
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The writes follow the primary constructor's property order, which is also the order the
        // Parcel constructor reads in.
        parcel.writeString(area)
        parcel.writeString(description)
        parcel.writeString(mainCategory)
        parcel.writeString(subCategory)
        parcel.writeInt(weatherCode)
        parcel.writeFloat(maxTemp)
        parcel.writeFloat(minTemp)
        parcel.writeFloat(feelMaxTemp)
        parcel.writeFloat(feelMinTemp)
        parcel.writeInt(rainProbability)
        parcel.writeInt(uVLevel)
        parcel.writeString(locale)
        parcel.writeString(language)
        parcel.writeString(url)
        parcel.writeString(source)
        // Latitude and longitude are Strings in this class, so they are written with writeString
        // and must be read with readString at the same positions.
        parcel.writeString(latitude)
        parcel.writeString(longitude)
        parcel.writeString(reason)
        parcel.writeString(imageCategory)
        parcel.writeString(icon)
        parcel.writeInt(grassLevel)
        parcel.writeInt(ragweedLevel)
        parcel.writeInt(treeLevel)
        // Four Longs are written in a row: sunrise, sunset, expire and target time. Swapping two
        // of them on only one side raises no error and silently exchanges their values.
        parcel.writeLong(sunriseTime)
        parcel.writeLong(sunsetTime)
        parcel.writeLong(expireTime)
        parcel.writeLong(targetTimeStamp)
        parcel.writeString(comment)
        // commentTime is written last, after comment, matching the final readLong.
        parcel.writeLong(commentTime)
    }
}
