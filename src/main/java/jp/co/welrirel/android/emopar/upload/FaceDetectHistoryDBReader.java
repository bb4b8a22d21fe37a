/*
 * Reads face detection records in a time range and emits each record's time, height, width and
 * level as JSON under the key "face_detect".
 */
package jp.co.welrirel.android.emopar.upload;

import android.content.Context;

import java.util.ArrayList;

import app.facedetect.FaceDetectRecord;
import app.facedetect.FaceHistoryDao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 顔検出履歴の読み取り
class FaceDetectHistoryDBReader implements UploadDataSource {

	@Override
	public Object collectData(Context context, long startMillsec, long endMillsec)
										throws JSONException {
		ArrayList<FaceDetectRecord> records
						= FaceHistoryDao.queryByTimeRange(context, startMillsec, endMillsec);
		// Unlike the readers that return an empty array, this one returns null for an empty range,
		// so callers must handle null.
		if( records.isEmpty() ) {		// 取得データ無し
			return null;
		}
		JSONArray array = new JSONArray();
		for( FaceDetectRecord record : records ) {
			JSONObject value = new JSONObject();
			value.put( "time", record.getTime() );
			value.put( "height", record.getHeight() );
			value.put( "width", record.getWidth() );
			value.put( "level", record.getLevel() );
			array.put(value);
		}
		return array;
	}

	@Override
	public String getKey() {
		return "face_detect";
	}

}
