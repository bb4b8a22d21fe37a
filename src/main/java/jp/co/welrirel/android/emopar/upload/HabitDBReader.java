/*
 * Reads habit history entries in a time range and uploads each entry's timestamp and habit type ID
 * under the key "habit".
 */
package jp.co.welrirel.android.emopar.upload;

import app.db.HabitRepository;

import android.content.Context;

import java.util.List;

import jp.co.welrirel.android.environment.db.data.HabitHistoryData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 習慣ヒストリデータの読み取り
class HabitDBReader implements UploadDataSource {

	@Override
	public Object collectData(Context context, long startMillsec, long endMillsec)
										throws JSONException {
		List<HabitHistoryData> records
							= HabitRepository.getHabitHistoriesInRange(context, startMillsec, endMillsec);

		JSONArray array = new JSONArray();
		// The habit type ID is written under "type"; an empty range yields an empty array.
		for( HabitHistoryData record : records ) {
			JSONObject value = new JSONObject();
			value.put( "time", record.getTimestamp() );
			value.put( "type", record.getHabitTypeId() );
			array.put(value);
		}
		return array;
	}

	@Override
	public String getKey() {
		return "habit";
	}
}
