/*
 * Supplies the "speak" section of an upload. Each entry that FentaFenDao.queryRange returns for
 * the start and limit becomes a JSON object with time and event, plus detail when it is present.
 * When nothing matches, it returns an empty array rather than null, so the key still appears in
 * the payload.
 */
package jp.co.welrirel.android.emopar.upload;

import fentafen.FentaFenDao;
import fentafen.FentaFenEntry;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FentaFenDBReader implements UploadDataSource
{

    @Override
    public Object collectData(Context context, long start, long limit) throws JSONException
    {
        ArrayList<FentaFenEntry> result = FentaFenDao.queryRange(context, start, limit);
        JSONArray array = new JSONArray();
        for (Iterator<FentaFenEntry> it = result.iterator(); it.hasNext();) {
            FentaFenEntry record = it.next();
            JSONObject obj = new JSONObject();
            obj.put("time", record.getTime());
            obj.put("event", record.getEvent());
            if (record.getDetail() != null) {
                obj.put("detail", record.getDetail());
            }
            array.put(obj);
        }
        return array;
    }

    @Override
    public String getKey()
    {
        return "speak";
    }

}
