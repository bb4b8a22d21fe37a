package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 *
 * ホーム情報
 *
 */
public class Homes implements BaseColumns {

    /**Listenerリスナーに付与するtype値(ホーム情報リスナー)*/
    public static final String LISTENER_TYPE      = "Home";


    /**Listenerリスナーに付与するtype値(イン　アウト)ホーム情報*/
    public static final String LISTENER_TYPE_INOUT      = "HomeInOut";


    /**authority*/
    public static final String AUTHORITY                     = "jp.co.welrirel.android.emopar.provider.environment";

    /** Bundle：イン/アウトの種類を示すキー文字 */
    public static final String BUNDLE_KEY_INOUT_TYPE         = "KeyInOutType";

    /** Bundle：イン/アウトの値を示すキー文字 */
    public static final String BUNDLE_KEY_INOUT_VALUE        = "KeyInOutValue";

    /** ホーム情報の Bundleキー */
    public static final String KEY_HOMEDATA                  = "HomeData";

    /** 共有メモリKey(在宅) */
    public static final String SHARED_KEY_IN_HOME   = "HomeInOutKeyInHome";


    /** 共有メモリKey(在社) */
    public static final String SHARED_KEY_IN_OFFICE   = "HomeInOutKeyInOffice";


    /** デバッグ用: 出社、離社値を設定するキーワード */
    public static final String DEBUG_PARAM_SET_IN_OFFICE   = "DebugKeyOfficeInout";

    /** 在宅判定値保持キー*/
    public static final String STATUS_KEY_IN_HOME    = "StatusKeyInHome";

    /** オフィス在席判定値保持キー*/
    public static final String STATUS_KEY_IN_OFFICE    = "StatusKeyInOffice";


    /**公開用タイプテーブル定数 ホーム*/
    public static final int TYPE_HOME        = 1;

    /**公開用タイプテーブル定数 オフィス*/
    public static final int TYPE_OFFICE      = 2;

    /**公開用タイプテーブル定数 発話可能な場所*/
    public static final int TYPE_SPEAKABLEPLACE = 3;

    /**タイム情報*/
    public static final String TIMESTAMP     = "TIMESTAMP";

    /**緯度*/
    public static final String LATITUDE      = "LATITUDE";
    /**経度*/
    public static final String LONGITUDE     = "LONGITUDE";

    /**タイプテーブル IDカラム */
    public static final String TYPEID        = "TYPEID";

    /**確認値カラム*/
    public static final String CONFIRMED     = "CONFIRMED";

    /**ホーム情報 テーブル名*/
    public static final String TABLE_NAME      = "Home";

    /**ホーム情報のURI*/
    public static final Uri URI = Uri.parse("content://"                                                                                                                                                                                                                                                                                             + AUTHORITY + "/" + "homes");
}
