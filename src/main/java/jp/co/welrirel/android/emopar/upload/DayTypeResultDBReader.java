/*
 * Reads day-type judgement results in a time range. Each result is serialized with its target day,
 * predicted day, day type, a result flag and its timestamp, under the key "day_type_result".
 */
package jp.co.welrirel.android.emopar.upload;

import app.db.DayTypeResultStore;

import android.content.Context;

import java.util.ArrayList;

import jp.co.welrirel.android.environment.db.data.DayTypeResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 日タイプ判定結果の読み取り
public class DayTypeResultDBReader implements UploadDataSource {

	@Override
	public Object collectData(Context context, long startMillsec, long endMillsec)
										throws JSONException {
		ArrayList<DayTypeResult> list = DayTypeResultStore.getDayTypeResults(context, startMillsec, endMillsec);
		JSONArray array = new JSONArray();
		for( DayTypeResult record : list ) {
			JSONObject value = new JSONObject();
			value.put( "target_day" , record.mTargetDay );
			value.put( "predict_day", record.mPredictDay );
			value.put( "day_type"   , record.mDayType );
			// result の文字列をboolean型（不明はnull）に変換
			switch (record.mResult) {
				case "TRUE"   : value.put( "result", true );
					break;
				case "FALSE"  : value.put( "result", false );
					break;
				case "UNKNOWN": value.put( "result", JSONObject.NULL );
					break;
			}
			value.put( "timestamp"  , record.mTimestamp  );
			array.put(value);
		}
		return array;
	}

	@Override
	public String getKey() {
		return "day_type_result";
	}

}
