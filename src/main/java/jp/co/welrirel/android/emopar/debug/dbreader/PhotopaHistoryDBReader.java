/*
 * Lists every photo-recognition history entry timestamped between epoch zero and now, one row per
 * entry with the formatted time above the entry's key. The rows follow HashMap iteration order, so
 * they are not sorted by time, and tapping a row does nothing.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import app.db.PhotoHistoryDao;

import android.content.Context;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotopaHistoryDBReader implements DbReader {

    @Override
    public List readItems(Context context) {
        List results = new ArrayList();
        HashMap<String, Long> histories = PhotoHistoryDao.getTimestampsBetween(context, 0, System.currentTimeMillis());
        Format format = new SimpleDateFormat("yyyy/M/d H:mm:ss");
        for (Map.Entry<String, Long> history : histories.entrySet()) {
            results.add(format.format(history.getValue()) + "\n" + history.getKey());
        }
        return results;
    }

    @Override
    public void openItem(Context context, int position) {

    }

    @Override
    public String getTitle() {
        return "フォトパー認識履歴";
    }
}
