package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 車状態プロバイダ アクセス用定義クラス
 */
public class Vehicles implements BaseColumns{

    /**
     * 車の状態テーブル名
     */
	public static final String TABLE_NAME = "vehicledata";
	
	/**
	 * URI
	 */
	public static final Uri  URI = Uri.parse("content://" + Vehicles.AUTHORITY + "/"+TABLE_NAME);
	
	/**
	 * マルチレコードのコンテントタイプを表す文字列
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.emopar.vehicle";
	
	/**
	 * シングルレコードのコンテントタイプを表す文字列
	 */
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.emopar.vehicle";
	
	/**
	 * Authority 文字列。
	 */
	public static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.vehicle";
	
	/** リスナのタイプを表す文字列
	 */
	public static final String LISTENER_TYPE = "Vehicle";
	
	/**
	 * 取得時刻
	 */
	public static final String TIMESTAMP = "TIMESTAMP";
	
	/**
	 * 車種
	 */
	public static final String VEHICLETYPE = "VEHICLETYPE";
	
	/**
	 * 緯度
	 */
	public static final String LATITUDE = "LATITUDE";
	
	/**
	 * 経度
	 */
	public static final String LONGITUDE = "LONGITUDE";
	
	/**
	 * 精度
	 */
	
	public static final String ACCURACY = "ACCURACY";
    /**
     * メタ情報：車状態
     */
    public static final String KEY_TRIGGER_TYPE = "TriggerType";
    /**
     * メタ情報：車種
     */
    public static final String KEY_VEHICLE_TYPE = "VehicleType";
    /**
     * 車状態データ
     */
    public static final String KEY_RESULT_VEHICLE_DATA = "ResultVehicleData";
    /**
     * 車走行データ生取得結果キー
     */
    public static final String KEY_RESULT_VEHICLE_ACTION = "ResultVehicleAction";
    /**
     * 車場所判定結果
     */
    public static final String KEY_RESULT_LOCATION = "ResultLocation";
    
    /**
     * Bundleタイプ
     */
	public static final String KEY_BUNDLE_TYPE = "BundleType";

    /**
     * 種別：生取得
     */
	public static final int BUNDLE_TYPE_MEASURE = 1;
	
    /**
     * 種別：結果取得
     */
	public static final int BUNDLE_TYPE_RESULT = 2;
	
    /**
     * 種別：走行生データ取得
     */
	public static final int BUNDLE_TYPE_RAW_STATUS = 3;
	

	/**
	 * ランドマークID
	 */
	public static final String LANDMARKID = "LANDMARKID";
	
	/**
	 * 時間帯
	 */
	@Deprecated
	public static final String TIME_OF_DAY = "TIME_OF_DAY";
}
