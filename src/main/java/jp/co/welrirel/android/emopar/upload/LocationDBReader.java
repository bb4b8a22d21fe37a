/*
 * Queries stored location fixes from a content provider join over a time window and keeps rows
 * with a known provider and a real accuracy. Each kept row is emitted as a JSON object with
 * position, accuracy, altitude, vertical accuracy, pressure, numeric provider ID and vehicle,
 * under the key "location". The cursor is closed on the empty early return and after the loop.
 */
package jp.co.welrirel.android.emopar.upload;

import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;

import app.util.DebugLog;

import jp.co.welrirel.android.environment.db.contact.LocationAppendix;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 位置情報の読み取り
class LocationDBReader implements UploadDataSource {

	/**
	 * Maps provider names to the numeric IDs that are sent upstream; rows whose provider is not a
	 * key here are dropped.
	 */
	private final static HashMap<String, Integer> providerIds;
	static {
		providerIds = new HashMap<String, Integer>();
		providerIds.put("gps", 1);
		providerIds.put("network", 2);
		providerIds.put("null", 3);
		providerIds.put("Last", 4);
		providerIds.put("BALANCED", 5);
		providerIds.put("HIGH", 6);
	}

	@Override
	public Object collectData(Context context, long startMillsec, long endMillsec)
									throws JSONException {
		JSONArray array = new JSONArray();

		String sel = null;
		String[] selArgs = null;

		// The query compares TIME with seconds, so the bounds are divided by 1000, and adding 1
		// makes the start exclusive. Example: startMillsec 10,000,500 gives 10,000 + 1 = 10,001,
		// so a row at 10,000 is left out, while a row exactly at endTime is kept.
		long startTime = startMillsec / 1000;
		startTime += 1;
		long endTime = endMillsec / 1000;

		// Because of the +1, startTime stays positive for any startMillsec above -1000. The
		// end-only and unfiltered branches therefore apply only to starts at or below -1000 ms,
		// and with no filter every row is read.
		if (startTime > 0 && endTime > 0) {
			sel = "TIME BETWEEN ? AND ?";
			selArgs = new String[] { Long.toString(startTime),
				Long.toString(endTime) };
		} else if (startTime > 0) {
			sel = "TIME >= ?";
			selArgs = new String[] { Long.toString(startTime) };
		} else if (endTime > 0) {
			sel = "TIME <= ?";
			selArgs = new String[] { Long.toString(endTime) };
		}

		Cursor c = context.getContentResolver().query(
			LocationAppendix.getJOIN_URI(), null, sel, selArgs, "TIME ASC");
		// A null cursor and an empty cursor both give null, while a cursor whose rows are all
		// skipped gives an empty array.
		if(c == null) {
			// クエリ結果が取得できない場合は何も返さない
			return null;
		} else if (c.getCount() == 0) {
			c.close();
			return null;
		}

		while (c.moveToNext()) {
			try {
				long time = c.getLong(c.getColumnIndexOrThrow("TIME"));
				double latitude = c.getDouble(c.getColumnIndexOrThrow("LATITUDE"));
				double longitude = c.getDouble(c.getColumnIndexOrThrow("LONGITUDE"));
				float accuracy = c.getFloat(c.getColumnIndexOrThrow("ACCURACY"));
				// 以下の項目は、値がnullならデフォルト値を設定。
				double altitude = -99999.0;
				float verticalAccuracy = -1.0f;
				float pressure = -1.0f;
				String vehicle = "";
				int idx = c.getColumnIndexOrThrow("altitude");
				if(!c.isNull(idx)) {
					altitude = c.getDouble(idx);
				}
				idx = c.getColumnIndexOrThrow("vertical_accuracy");
				if(!c.isNull(idx)) {
					verticalAccuracy = c.getFloat(idx);
				}
				idx = c.getColumnIndexOrThrow("pressure");
				if(!c.isNull(idx)) {
					pressure = c.getFloat(idx);
				}
				idx = c.getColumnIndexOrThrow("vehicle");
				if(!c.isNull(idx)) {
					vehicle = c.getString(idx);
				}
				String provider = c.getString(c.getColumnIndexOrThrow("PROVIDER"));
				// A null provider also fails containsKey and is skipped. Rows with accuracy
				// exactly -1 are skipped too. Both checks run only after the optional columns have
				// been read.
				if (!providerIds.containsKey(provider)) {
					continue;
				} else if (accuracy == -1.0f) {
					continue;
				}
				// idx is reused here to hold the provider ID instead of a column index.
				idx = providerIds.get(provider).intValue();
				JSONObject value = new JSONObject();
				value.put("time", time);
				value.put("latitude", latitude);
				value.put("longitude", longitude);
				value.put("accuracy", accuracy);
				value.put("altitude", altitude);
				value.put("vertical_accuracy", verticalAccuracy);
				value.put("pressure", pressure);
				value.put("provider", idx);
				value.put("vehicle", vehicle);
				array.put(value);
			} catch (IllegalArgumentException e) {
				DebugLog.logError( "LocationDBReader", "Query return error. " + e );
			}
		}
		c.close();

		return array;
	}

	@Override
	public String getKey() {
		return "location";
	}

}
