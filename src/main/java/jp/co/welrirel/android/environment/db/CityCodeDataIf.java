package jp.co.welrirel.android.environment.db;

import dataif.DataInterface;

/**
 * 地点データのインターフェース
 */
public class CityCodeDataIf extends DataInterface {
	
}
