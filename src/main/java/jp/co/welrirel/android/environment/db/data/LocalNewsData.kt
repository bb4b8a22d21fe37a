/*
 * Holds one local news item as a mutable record that can be passed between Android components as a
 * Parcelable and turned into a database row. writeToParcel writes the fields in the primary
 * constructor's order, and the Parcel constructor, reached through CREATOR, reads them back in
 * that same order. toContentValues maps each property to a column key; five of them are renamed:
 * index goes to "_index", latitude and longitude to "lat" and "lng", class_type to "class" and
 * category_tag to "category". The no-argument constructor gives every field zero, 0.0 or null.
 */
package jp.co.welrirel.android.environment.db.data

import android.content.ContentValues
import android.os.Parcel
import android.os.Parcelable

/**
 * 地域ニュース　情報データ
 */
class LocalNewsData(
        /** オブジェクトの内部ID */
        var index:Int,
        /** ヘッドライン */
        var title:String?,
        /** 読み上げ用ヘッドライン */
        var title_tts:String?,
        /** 更新日時（unix time） */
        var date:Long,
        /** クレジット名 */
        var credit_name:String?,
        /** 詳細記事の URL */
        var url:String?,
        /** 都道府県 */
        var pref:String?,
        /** 都道府県コード */
        var pref_code:String?,
        /** 緯度 */
        var latitude:Double,
        /** 経度 */
        var longitude:Double,
        /** 緊急度 */
        var level:String?,
        /** 検索サイト */
        var site:String?,
        /** 前置言葉1 */
        var preword1:String?,
        /** 前置言葉2 */
        var preword2:String?,
        /** 読み上げ用前置言葉1 */
        var preword1_tts:String?,
        /** 読み上げ用前置言葉2 */
        var preword2_tts:String?,
        /** ジャンル */
        var class_type:String?,
        /** カテゴリータグ */
        var category_tag:String?,
        /** 既読フラグ */
        var read_flg:Int
): Parcelable {

        /** 空コンストラクタ */
        constructor() : this(
                0,          //_index
                null,       //title
                null,       //title_tts
                0,          //date
                null,       //credit_name
                null,       //url
                null,       //pref
                null,       //pref_code
                0.0,        //latitude
                0.0,        //longitude
                null,       //level
                null,       //site
                null,       //preword1
                null,       //preword2
                null,       //preword1_tts
                null,       //preword2_tts
                null,       //class_type
                null,       //category_tag
                0           //read_flg
        )


        /**
         * Android rebuilds a Parcelable through a static field named CREATOR, and a companion
         * object with that name provides it.
         */
        companion object CREATOR : Parcelable.Creator<LocalNewsData> {
                override fun createFromParcel(parcel: Parcel): LocalNewsData {
                        // Delegates to the Parcel constructor, which reads the fields in
                        // writeToParcel's order.
                        return LocalNewsData(parcel)
                }

                override fun newArray(size: Int): Array<LocalNewsData?> {
                        // The array comes back filled with nulls; for example, size 3 gives three
                        // null slots for the caller to fill.
                        return arrayOfNulls(size)
                }
        }


        /**　Parcelからの復元用コンストラクタ */
        constructor(parcel: Parcel) : this(
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readLong(),
                parcel.readString(),
                parcel.readString(),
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
                parcel.readInt()
        )

        /** 内容 */
        override fun describeContents(): Int {
                // Zero declares no special contents, such as file descriptors, inside the parcel.
                return 0
        }

        /**　DB保存用のContentValues生成*/
        fun toContentValues(): ContentValues {
                // The keys are column names, and several of them differ from the property names,
                // so a query must use the keys written here.
                val values = ContentValues()
                values.put("_index", this.index)
                values.put("title", this.title)
                values.put("title_tts", this.title_tts)
                values.put("date", this.date)
                values.put("credit_name", this.credit_name)
                values.put("url", this.url)
                values.put("pref", this.pref)
                values.put("pref_code", this.pref_code)
                // Latitude and longitude are stored under the shorter keys "lat" and "lng".
                values.put("lat", this.latitude)
                values.put("lng", this.longitude)
                values.put("level", this.level)
                values.put("site", this.site)
                values.put("preword1", this.preword1)
                values.put("preword2", this.preword2)
                values.put("preword1_tts", this.preword1_tts)
                values.put("preword2_tts", this.preword2_tts)
                // class_type and category_tag are stored under "class" and "category".
                values.put("class", this.class_type)
                values.put("category", this.category_tag)
                // The nullable string properties are put as they are, so a null title or url
                // becomes a null value in the row.
                values.put("read_flg", this.read_flg)

                return values
        }

        /** Parcelへの書き込み */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
                // The order and type of every write here must match the reads in the Parcel
                // constructor. Adding or moving a field on only one side shifts every later read.
                // For example, one extra string written before date would make readLong consume
                // string data, and every field after it would come back wrong.
                parcel.writeInt(index)
                parcel.writeString(title)
                parcel.writeString(title_tts)
                parcel.writeLong(date)
                parcel.writeString(credit_name)
                parcel.writeString(url)
                parcel.writeString(pref)
                parcel.writeString(pref_code)
                // Both coordinates are non-null Doubles and are written directly, so an instance
                // made by the empty constructor carries 0.0 for each.
                parcel.writeDouble(latitude)
                parcel.writeDouble(longitude)
                parcel.writeString(level)
                parcel.writeString(site)
                parcel.writeString(preword1)
                parcel.writeString(preword2)
                parcel.writeString(preword1_tts)
                parcel.writeString(preword2_tts)
                parcel.writeString(class_type)
                parcel.writeString(category_tag)
                // read_flg goes last and is read back by the final readInt in the Parcel
                // constructor.
                parcel.writeInt(read_flg)
        }
}
