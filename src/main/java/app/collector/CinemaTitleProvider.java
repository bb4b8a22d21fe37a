/*
 * Provides the single CinemaTitle variable from the CinemaData object stored under
 * "cinemaRankingDataKey". It reports that object's getYomi() value, or null when nothing is
 * stored.
 */
package app.collector;

import jp.co.welrirel.android.environment.db.data.CinemaData;
import settings.AppPreferences;

/**
 *  シネマランキングデータ群
 * 
 */
public class CinemaTitleProvider extends AbstractDataCollector {

	/**
	 * コンストラクタ
	 */
	CinemaTitleProvider() {
		addVariable(ValueType.String, "CinemaTitle");
	}

	/**
	 * シネマランキングデータ群の更新
	 * 
	 * @param variableName
	 *            変数名
	 */
	@Override
	void loadVariable(String variableName, String... options) {

		AppPreferences appPref = AppPreferences.getInstance();

		if (variableName.equals("CinemaTitle")) {
			// The stored object is cast directly, so anything other than a CinemaData under this
			// key throws ClassCastException.
			CinemaData listData = (CinemaData) appPref.getObject("cinemaRankingDataKey");

			if (listData != null) {
				putString(variableName, listData.getYomi(), options);
			} else {
				putString(variableName, null,options);
			}
		}
	}
}
