/*
 * Reads planner history up to the end time and emits each item's day, name, type and count in a
 * JSON array under the key "planner".
 */
package jp.co.welrirel.android.emopar.upload;

import android.content.Context;

import java.util.ArrayList;

import app.planner.PlannerHistoryDao;
import app.planner.PlannerHistoryItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlannerHistoryDBReader implements UploadDataSource {

    @Override
    public Object collectData(Context context, long beginMillsec, long endMillsec) throws JSONException {
        // Only endMillsec is passed to the DAO, so beginMillsec has no effect on which items are
        // returned.
        ArrayList<PlannerHistoryItem> results = PlannerHistoryDao.getPlannerHistory(context, endMillsec);
        JSONArray array = new JSONArray();
        // One object per item in the DAO's order; no items gives an empty array.
        for (PlannerHistoryItem item : results) {
            JSONObject value = new JSONObject();
            value.put("day", item.getDay());
            value.put("name", item.getName());
            value.put("type", item.getType());
            value.put("count", item.getCount());
            array.put(value);
        }
        return array;
    }

    @Override
    public String getKey() {
        return "planner";
    }
}
