/*
 * Reads gadget history for a time range through the action logger. Each record's name, time, text
 * and type are returned in a JSON array under the key "gadgets".
 */
package jp.co.welrirel.android.emopar.upload;

import android.content.Context;

import java.util.List;

import logging.ActionLogger;
import app.gadget.GadgetHistoryRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// ガジェット履歴の読み取り
class GadgetHistoryDBReader implements UploadDataSource {

	@Override
	public Object collectData(Context context, long startMillsec, long endMillsec)
										throws JSONException {
		List<GadgetHistoryRecord> records = ActionLogger.getHistories(context, startMillsec, endMillsec);

		JSONArray array = new JSONArray();
		// One JSON object per record, in the logger's order; no records gives an empty array.
		for( GadgetHistoryRecord history : records ) {
			JSONObject value = new JSONObject();
			value.put( "name", history.getName() );
			value.put( "time", history.getTime() );
			value.put( "text", history.getText() );
			value.put( "type", history.getType() );
			array.put(value);
		}
		return array;
	}

	@Override
	public String getKey() {
		return "gadgets";
	}

}
