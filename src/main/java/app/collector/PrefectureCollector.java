/*
 * Resolves the last stored location to its cached city record and reports that record's prefecture
 * code. The caller's options are passed through with every stored value.
 */
package app.collector;

import android.content.Context;
import android.location.Location;

import app.citycode.CityCodeExplorer;
import app.db.LocationDb;
import jp.co.welrirel.android.environment.db.data.CityCodeData;

/**
 * 都道府県コード変数の提供を行うクラス
 */
public class PrefectureCollector extends AbstractDataCollector {

	private Context context;

	/**
	 * コンストラクタ
	 * @param context
	 */
	public PrefectureCollector(Context context) {
		this.context = context;
		addVariable(ValueType.String, "Prefecture");
	}

	@Override
	void loadVariable(String key, String... options) {

		if (key.equals("Prefecture")) {
			Location location = LocationDb.getLastLocation(context);
			if (location == null) {
				// Null, not an error, is reported when there is no location, and likewise below
				// when no city is cached for it.
				this.putString("Prefecture", null, options);
				return;
			}

			CityCodeExplorer explorer = CityCodeExplorer.getInstance(context);
			CityCodeData data = explorer.getCachedCity(location);
			if (data == null) {
				this.putString("Prefecture", null, options);
				return;
			}

			// 都道府県コードの取得
			String prefCode = data.getPrefCode();
			this.putString("Prefecture", prefCode, options);
		}
	}
}
