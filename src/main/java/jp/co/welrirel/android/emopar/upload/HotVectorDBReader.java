/*
 * Reports how many hot vectors are held, as a one-element array such as [{"count": 3}], under the
 * key "hot_vector". The time range is not used.
 */
package jp.co.welrirel.android.emopar.upload;

import app.db.HotVectorDao;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Hotベクトル保持数の読み取り
public final class HotVectorDBReader implements UploadDataSource {

    @Override
    public Object collectData(Context context, long startMillsec, long endMillsec)
            throws JSONException {
        if (context == null) {
            // A null context gives null, not a bare Object as in some other readers.
            return null;
        }
        // Hotベクトル保持数を取得する
        int size = HotVectorDao.INSTANCE.getHotVectors(context).size();
        // Hotベクトル保持数を返す
        JSONArray array = new JSONArray();
        // Zero vectors leave the array empty, and the length check below then returns null, so a
        // count is sent only when it is positive.
        if(size > 0) {
            JSONObject object = new JSONObject();
            object.put("count", size);
            array.put(object);
        }
        if (array.length() == 0) {
            return null;
        }
        return array;
    }

    @Override
    public String getKey() {
        return "hot_vector";
    }
}
