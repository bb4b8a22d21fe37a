/*
 * Runs the same windowed query and row filtering as the general location reader, also under the
 * key "location". It emits only time, latitude, longitude, accuracy and provider ID, so no
 * optional columns are read.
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

// visit判定用の位置情報の読み取り
class LocationForVisitDBReader implements UploadDataSource {

	/**
	 * Same provider table as the general reader; rows with an unmapped provider are dropped.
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

		// Converts to seconds with an exclusive start: startMillsec 5,000 gives 6 and endMillsec
		// 9,999 gives 9, so the query is TIME BETWEEN 6 AND 9.
		long startTime = startMillsec / 1000;
		startTime += 1;
		long endTime = endMillsec / 1000;

		// Only starts at or below -1000 ms reach the end-only or unfiltered branches, because of
		// the +1 above.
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
		// A null or empty cursor gives null; a cursor whose rows are all skipped gives an empty
		// array.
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
				String provider = c.getString(c.getColumnIndexOrThrow("PROVIDER"));
				// A null or unmapped provider, or an accuracy of exactly -1, skips the row.
				if (!providerIds.containsKey(provider)) {
					continue;
				} else if (accuracy == -1.0f) {
					continue;
				}
				int idx = providerIds.get(provider).intValue();
				JSONObject value = new JSONObject();
				value.put("time", time);
				value.put("latitude", latitude);
				value.put("longitude", longitude);
				value.put("accuracy", accuracy);
				value.put("provider", idx);
				array.put(value);
			} catch (IllegalArgumentException e) {
				DebugLog.logError( "LocationForVisitDBReader", "Query return error. " + e );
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
