/*
 * Shows every entry of the shared data store as the key in brackets, followed by its value on the
 * next line. The entries come in no particular order, since a HashMap is iterated.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import app.db.SharedDataStore;

import android.content.Context;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharedDaoDBReader implements DbReader {

    @Override
    public List readItems(Context context) {
        List ret = new ArrayList();
        HashMap<String, Object> datas = SharedDataStore.getAll(context);
        Format format = new SimpleDateFormat("yyyy/M/d H:mm:ss");
        for (Map.Entry<String, Object> data : datas.entrySet()) {
            String key = "[" + data.getKey() + "]\n";
            Object value = data.getValue();
            if (value instanceof Long) {
                Long value2 = (Long) value;
                // Long values strictly between these two bounds are treated as millisecond
                // timestamps and formatted as a date; any other Long is printed as a plain number.
                if (value2.longValue() > 1400000000000L && value2.longValue() < 2000000000000L) {
                    key += format.format(value2);
                } else {
                    key += value2;
                }
            } else if (value instanceof String) {
                key += value;
            } else if (value instanceof Double) {
                // Doubles are narrowed to float before printing, so digits beyond float precision
                // are dropped. Values of any other type leave only the key line.
                key += Float.toString(((Double)value).floatValue());
            }
            ret.add(key);
        }
        return ret;
    }

    @Override
    public void openItem(Context context, int position) {

    }

    @Override
    public String getTitle() {
        return "SharedData";
    }
}
