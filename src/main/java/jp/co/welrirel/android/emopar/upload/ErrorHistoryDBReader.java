/*
 * Reads aggregated error counts for a time range, each a map with reason, count and last time.
 * Those three entries are copied into JSON objects under the key "error".
 */
package jp.co.welrirel.android.emopar.upload;

import app.db.ErrorHistoryRepository;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// エラー件数のログ
public final class ErrorHistoryDBReader implements UploadDataSource {

    @Override
    public Object collectData(Context context, long startMillsec, long endMillsec)
            throws JSONException {
        // With no context a plain Object is returned instead of an array.
        if (context == null) {
            return new Object();
        }
        // The raw cast treats the DAO result as a list of string-keyed maps. If a map lacks one of
        // the three keys, get returns null, and JSONObject.put with a null value leaves that key
        // out.
        ArrayList<Map<String, Object>> values = (ArrayList) ErrorHistoryRepository.ErrorHistoryDao.getErrorCounts(context, startMillsec, endMillsec);

        // エラー件数を返す
        JSONArray array = new JSONArray();
        for (Map<String, Object> entry : values) {
            JSONObject object = new JSONObject();
            object.put("reason", entry.get("reason"));
            object.put("count", entry.get("count"));
            object.put("lastTime", entry.get("lastTime"));
            array.put(object);
        }
        return array;
    }

    @Override
    public String getKey() {
        return "error";
    }
}
