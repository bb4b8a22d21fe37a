/*
 * Reads activity recognition history records in a time range and turns each one into a JSON object
 * with its time and type. The objects are returned as one JSON array under the upload key
 * "activity".
 */
package jp.co.welrirel.android.emopar.upload;

import android.content.Context;

import java.util.ArrayList;

import app.history.ActivityHistoryDao;
import app.history.ActivityHistoryRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 行動認識履歴の読み取り
class ActivityHistoryDBReader implements UploadDataSource {

	@Override
	public Object collectData(Context context, long startMillsec, long endMillsec)
										throws JSONException {
		ArrayList<ActivityHistoryRecord> list = ActivityHistoryDao.queryRange(context,
												startMillsec, endMillsec);
		JSONArray array = new JSONArray();
		// One object per record, in the order the DAO returns them; an empty range yields an empty
		// array rather than null.
		for( ActivityHistoryRecord record : list ) {
			JSONObject value = new JSONObject();
			value.put( "time", record.getTime() );
			value.put( "type", record.getType() );
			array.put(value);
		}
		return array;
	}

	@Override
	public String getKey() {
		return "activity";
	}

}
