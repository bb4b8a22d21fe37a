package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;

/**
 * グルメ情報テーブルのカラム定義を保持します
 */
public class Gourmet {
    /** authority */
    public static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.gourmet";
    /** Listenerリスナーに付与するtype値(グルメのリスナーであることを示す) */
    public static final String GOURMET_LISTENER_TYPE = "Gourmet";
    /** Listenerリスナーに付与するtype値(グルメ特集のリスナーであることを示す) */
    public static final String GOURMET_FEATURE_LISTENER_TYPE = "GourmetFeature";
    /** Listenerリスナーに付与するtype値(ローカルグルメのリスナーであることを示す) */
    public static final String GOURMET_LOCAL_LISTENER_TYPE = "GourmetLocal";
    /** Gourmetテーブル名 */
    public static final String TABLE_NAME_GOURMET = "gourmet";
    /** GourmetFeatureテーブル名 */
    public static final String TABLE_NAME_GOURMET_FEATURE = "gourmet_feature";
    /** GourmetLocalテーブル名 */
    public static final String TABLE_NAME_GOURMET_LOCAL = "gourmet_local";
    /** Gourmet更新ステータス保持テーブル名 */
    public static final String TABLE_NAME_GOURMET_UPDATE_STATUS = "gourmet_update_status";
    /** GourmetFeature更新ステータス保持テーブル名 */
    public static final String TABLE_NAME_GOURMET_FEATURE_UPDATE_STATUS = "gourmet_feature_update_status";
    /** GourmetLocal更新ステータス保持テーブル名 */
    public static final String TABLE_NAME_GOURMET_LOCAL_UPDATE_STATUS = "gourmet_local_update_status";
    /** Gourmetのカラム名:INDEX */
    public static final String CL_INDEX = "_index";
    /** Gourmetのカラム名:PrefCode */
    public static final String CL_PREFCODE = "prefCode";
    /** Gourmetのカラム名:作成日時 */
    public static final String CL_DATE = "date";
    /** Gourmetのカラム名:Title */
    public static final String CL_TITLE = "title";
    /** Gourmetのカラム名:Place */
    public static final String CL_PLACE = "place";
    /** Gourmetのカラム名:genre */
    public static final String CL_GENRE = "genre";
    /** Gourmetのカラム名:Desc */
    public static final String CL_DESC = "desc";
    /** Gourmetのカラム名:ReadName */
    public static final String CL_READ_NAME = "read_name";
    /** Gourmetのカラム名:Price */
    public static final String CL_PRICE = "price";
    /** Gourmetのカラム名:Remark */
    public static final String CL_REMARK = "remark";
    /** Gourmetのカラム名:rank */
    public static final String CL_RANK = "rank";
    /** Gourmetのカラム名:rankRate */
    public static final String CL_RANK_RATE = "rank_rate";
    /** Gourmetのカラム名:reviewNum */
    public static final String CL_REVIEW_NUM = "review_num";
    /** Gourmetのカラム名:reviewDate */
    public static final String CL_REVIEW_DATE = "review_date";
    /** Gourmetのカラム名:Provider */
    public static final String CL_PROVIDER = "provider";
    /** Gourmetのカラム名:Registerer */
    public static final String CL_REGISTERER = "registerer";
    /** Gourmetのカラム名:Season */
    public static final String CL_SEASON = "season";
    /** Gourmetのカラム名:Pref */
    public static final String CL_PREF = "pref";
    /** Gourmetのカラム名:Area */
    public static final String CL_AREA = "area";
    /** Gourmetのカラム名:Address */
    public static final String CL_ADDRESS = "address";
    /** Gourmetのカラム名:URL */
    public static final String CL_URL = "url";
    /** Gourmetのカラム名:DetailURL */
    public static final String CL_DETAIL_URL = "detail_url";
    /** Gourmetのカラム名:Overview */
    public static final String CL_OVERVIEW = "overview";
    /** Gourmetのカラム名:Detail */
    public static final String CL_DETAIL = "detail";
    /** Gourmetのカラム名:Expire */
    public static final String CL_EXPIRE = "expire";
    /** Gourmetのカラム名:Name */
    public static final String CL_NAME = "name";
    /** Gourmetのカラム名:Access */
    public static final String CL_ACCESS = "access";
    /** Gourmetのカラム名:Schema */
    public static final String CL_SCHEMA = "schema";
    /** Gourmetのカラム名:Kind */
    public static final String CL_KIND = "kind";
    /** Gourmet,LastUpdate */
    public static final String CL_LAST_UPDATE_TIMESTAMP = "last_update_timestamp";
    /** GourmetFeatureのカラム名:UpdateAt */
    public static final String CL_UPDATED_AT = "updated_at";
    /** GourmetFeatureのBundleKey */
    public static final String BUNDLE_KEY_LOCATION = "Location";
    /** GourmetLocalのBundleKey */
    public static final String BUNDLE_KEY_LOCATION_LOCAL = "Location_local";
    /** GourmetLocalのカラム名:LATITUDE 緯度 */
    public static final String CL_LATITUDE = "latitude";
    /** GourmetLocalのカラム名:LONGITUDE経度 */
    public static final String CL_LONGITUDE = "longitude";
    /** GourmetLocalのカラム名:City_code */
    public static final String CL_CITY_CODE = "city_code";
    /** kind情報を保持するクラス定数（店舗用） */
    public static final String KIND_GOURMET = "Gourmet";
    /** kind情報を保持するクラス定数（ローカル用） */
    public static final String KIND_GOURMET_LOCAL = "GourmetLocal";
    /** GourmetテーブルのURI */
    public static final Uri URI_GOURMET = Uri.parse("content://"
            + AUTHORITY + "/" + TABLE_NAME_GOURMET);
    /** GourmetFeatureテーブルのURI */
    public static final Uri URI_GOURMET_FEATURE = Uri.parse("content://"
            + AUTHORITY + "/" + TABLE_NAME_GOURMET_FEATURE);
    /** GourmetLocalテーブルのURI */
    public static final Uri URI_GOURMET_LOCAL = Uri.parse("content://"
            + AUTHORITY + "/" + TABLE_NAME_GOURMET_LOCAL);

    /** Gourmet更新ステータステーブルのURI */
    public static final Uri URI_GOURMET_UPDATE_STATUS = Uri.parse("content://"
            + AUTHORITY + "/" + TABLE_NAME_GOURMET_UPDATE_STATUS);
    /** 特集グルメ情報を保持するテーブルの更新ステータスを保持するテーブルのURI */
    public static final Uri URI_GOURMET_FEATURE_UPDATE_STATUS = Uri.parse("content://"
            + AUTHORITY + "/" + TABLE_NAME_GOURMET_FEATURE_UPDATE_STATUS);
    /** ローカルグルメ情報を保持するテーブルの更新ステータスを保持するテーブルのURI */
    public static final Uri URI_GOURMET_LOCAL_UPDATE_STATUS = Uri.parse("content://"
            + AUTHORITY + "/" + TABLE_NAME_GOURMET_LOCAL_UPDATE_STATUS);

}
