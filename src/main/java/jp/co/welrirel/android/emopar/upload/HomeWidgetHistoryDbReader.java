/*
 * Reads home widget user action history between two times and packs each entry's time, name and
 * action into a JSON array under the key "homewidget_useraction".
 */
package jp.co.welrirel.android.emopar.upload;

import android.content.Context;

import java.util.ArrayList;

import app.homewidget.HistoryEntry;
import app.homewidget.HomeWidgetHistoryDao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// ホームウィジェットのユーザアクション履歴の読み取り
public final class HomeWidgetHistoryDbReader implements UploadDataSource {

    @Override
    public Object collectData(Context context, long startMillsec, long endMillsec)
            throws JSONException {
        // A null context returns a bare Object instead of an array, the same as the other user
        // action reader.
        if (context == null) {
            return new Object();
        }
        ArrayList<HistoryEntry> entryList = HomeWidgetHistoryDao.queryHistory(context, startMillsec, endMillsec);

        // 履歴を返す
        JSONArray array = new JSONArray();
        // Entries keep the DAO's order; none yields an empty array.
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
        return "homewidget_useraction";
    }
}
