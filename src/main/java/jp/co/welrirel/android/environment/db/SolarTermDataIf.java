package jp.co.welrirel.android.environment.db;

import dataif.DataInterface;

/**
 * 季節データのインターフェース
 */
public class SolarTermDataIf extends DataInterface {
	
}
