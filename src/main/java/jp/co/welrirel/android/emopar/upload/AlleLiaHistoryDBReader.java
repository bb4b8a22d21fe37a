/*
 * Reads user action history entries between two times and packs each entry's time, name and action
 * into a JSON object. The objects are returned as a JSON array under the key "allelia_useraction".
 */
package jp.co.welrirel.android.emopar.upload;

import android.content.Context;

import java.util.ArrayList;

import allelia.history.AlleLiaHistoryDao;
import allelia.history.HistoryEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// エモチャプターのユーザアクション履歴の読み取り
public final class AlleLiaHistoryDBReader implements UploadDataSource {

    @Override
    public Object collectData(Context context, long startMillsec, long endMillsec)
            throws JSONException {
        // With no context this returns a bare Object instead of an array or null, so callers
        // receive a value that is not a JSONArray.
        if (context == null) {
            return new Object();
        }
        ArrayList<HistoryEntry> entryList = AlleLiaHistoryDao.queryHistory(context, startMillsec, endMillsec);
        // エモチャプター履歴を返す
        JSONArray array = new JSONArray();
        // Entries keep the DAO's order; when there are none the result is an empty array.
        for (HistoryEntry entry : entryList) {
            JSONObject object = new JSONObject();
            object.put("time", entry.getTime());
            object.put("name", entry.getName());
            object.put("action", entry.getAction());

            array.put(object);
        }
        return array;
    }

    @Override
    public String getKey() {
        return "allelia_useraction";
    }
}
