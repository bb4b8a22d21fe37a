/*
 * Wrapper over org.json's JSONObject that turns JSONException into fallbacks instead of throwing:
 * a failed read gives null, or -1 for ints, and a failed put is ignored. List getters convert
 * arrays element by element, skip elements of the wrong type, and return null when the key is
 * absent or does not hold an array.
 */
package app.talbevo;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Json {
    private static final String TAG = "b";
    private JSONObject json;

    public Json() {
        this.json = new JSONObject();
    }

    public Json(String json) {
        try {
            // If parsing fails, the field becomes an empty object and the error is logged.
            this.json = new JSONObject(json);
        } catch (JSONException e) {
            Log.e(TAG, "desirialize failed");
            this.json = new JSONObject();
        }
    }

    public JSONObject getJson() {
        return this.json;
    }

    public String toJsonString() {
        return this.json.toString();
    }

    /**
     * Returns null for a missing key, so callers must check the result before using it.
     */
    public String getString(String key) {
        try {
            return this.json.getString(key);
        } catch (JSONException e) {
            return null;
        }
    }

    public void putString(String key, String num) {
        try {
            this.json.put(key, num);
        } catch (JSONException e) {
        }
    }

    /**
     * Returns -1 for a missing key or a value that cannot be read as an int, which callers cannot
     * tell apart from a stored -1.
     */
    public int getInt(String key) {
        try {
            return this.json.getInt(key);
        } catch (JSONException e) {
            return -1;
        }
    }

    public void putInt(String key, int num) {
        try {
            this.json.put(key, num);
        } catch (JSONException e) {
        }
    }

    public List getStringList(String key) {
        List strList = new ArrayList();
        try {
            JSONArray jsonArray = this.json.getJSONArray(key);
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    strList.add(jsonArray.getString(i));
                } catch (JSONException e) {
                }
            }
            return strList;
        } catch (JSONException e2) {
            return null;
        }
    }

    /**
     * Each element is cast to String, so a list holding anything else throws ClassCastException.
     */
    public void putStringList(String key, List strList) {
        JSONArray jsonArray = new JSONArray();
        Iterator it = strList.iterator();
        while (it.hasNext()) {
            jsonArray.put((String) it.next());
        }
        try {
            this.json.put(key, jsonArray);
        } catch (JSONException e) {
        }
    }

    public List getObjectList(String key) {
        List objList = new ArrayList();
        try {
            JSONArray jsonArray = this.json.getJSONArray(key);
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // Each element object is serialized and parsed again, so the returned Json
                    // wraps a separate copy and not the array's own object.
                    objList.add(new Json(jsonArray.getJSONObject(i).toString()));
                } catch (JSONException e) {
                }
            }
            return objList;
        } catch (JSONException e2) {
            return null;
        }
    }

    /**
     * Elements must be Json instances; the JSONObject each one wraps is added to the array as it
     * is.
     */
    public void putObjectList(String key, List objList) {
        JSONArray jsonArray = new JSONArray();
        Iterator it = objList.iterator();
        while (it.hasNext()) {
            jsonArray.put(((Json) it.next()).getJson());
        }
        try {
            this.json.put(key, jsonArray);
        } catch (JSONException e) {
        }
    }
}
