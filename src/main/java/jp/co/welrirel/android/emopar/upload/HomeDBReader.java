/*
 * Builds one JSON object with the coordinates of the confirmed home, office and second home, plus
 * each one's full city code when it is cached, under the key "home". The result does not depend on
 * the time range. All three places go through the same steps: fetch the record, skip it unless it
 * exists and is confirmed, write its latitude and longitude, then add the city code only if the
 * explorer's cache holds one for that location.
 */
package jp.co.welrirel.android.emopar.upload;

import app.citycode.CityCodeExplorer;
import app.db.HomesDao;

import android.content.Context;
import android.location.Location;

import jp.co.welrirel.android.environment.db.data.CityCodeData;
import jp.co.welrirel.android.environment.db.data.LandmarkHomeData;

import org.json.JSONException;
import org.json.JSONObject;

// 自宅・勤め先・第２自宅の緯度・経度、都市コードの読み取り
class HomeDBReader implements UploadDataSource {

	@Override
	public Object collectData(Context context, long startMillsec, long endMillsec)
										throws JSONException {
		JSONObject value = new JSONObject();
		// One explorer instance serves all three lookups. Only getCachedCity is used, so a city
		// that is not in the cache just leaves its "_city" key out.
		CityCodeExplorer explorer = CityCodeExplorer.getInstance(context);

		// 自宅
		LandmarkHomeData homeRecord = HomesDao.getHomeRecord(context);
		// 承認済みの場合のみ
		if ( homeRecord != null && homeRecord.isConfirmed()) {
			Location location = homeRecord.getLocation();
			// getLocation is used without a null check, so a confirmed record is expected to carry
			// a location.
			value.put("home_latitude", location.getLatitude());
			value.put("home_longitude", location.getLongitude());
			CityCodeData data = explorer.getCachedCity(location);
			if (data != null) {
				value.put("home_city", data.getCityCodeFull());
			}
		}

		// 勤め先
		LandmarkHomeData officeRecord = HomesDao.getOfficeRecord(context);
		// 承認済みの場合のみ
		if ( officeRecord != null && officeRecord.isConfirmed()) {
			// Same steps as for home, written under the "office_" keys.
			Location location = officeRecord.getLocation();
			value.put("office_latitude", location.getLatitude());
			value.put("office_longitude", location.getLongitude());
			CityCodeData data = explorer.getCachedCity(location);
			if (data != null) {
				value.put("office_city", data.getCityCodeFull());
			}
		}

		// 第２自宅
		LandmarkHomeData speakablePlaceRecord = HomesDao.getSpeakablePlaceRecord(context);
		// 承認済みの場合のみ
		if ( speakablePlaceRecord != null && speakablePlaceRecord.isConfirmed()) {
			// Same steps again, written under the "second_home_" keys.
			Location location = speakablePlaceRecord.getLocation();
			value.put("second_home_latitude", location.getLatitude());
			value.put("second_home_longitude", location.getLongitude());
			CityCodeData data = explorer.getCachedCity(location);
			if (data != null) {
				value.put("second_home_city", data.getCityCodeFull());
			}
		}
		// If no place is confirmed, the result is an empty JSON object, not null.
		return value;
	}

	@Override
	public String getKey() {
		return "home";
	}

}
