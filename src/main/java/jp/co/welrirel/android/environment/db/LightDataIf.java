/*
 * A light data interface whose private level is set when it is built: 4 in test mode, otherwise 7.
 */
package jp.co.welrirel.android.environment.db;

import dataif.DataInterface;

import app.device2.ProductFlags;

/**
 * 照度のインタ−フェースクラス
 */
public final class LightDataIf extends DataInterface {
	/** 照度のレベル */
	private int level;
	
	/**
	 * 照度のインタ−フェースクラス
	 * コンストラクタ処理
	 */
	public LightDataIf() {
		if (ProductFlags.isTestMode()) {
			this.level = 4;
		} else {
			this.level = 7;
		}
	}
}
