/*
 * Reads every DiskUsage row and formats it as a four-line entry: the timestamp, internal and
 * external storage as used over max, and the storage status code. Tapping an item does nothing.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import android.content.Context;
import android.database.Cursor;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.android.environment.db.contact.DiskUsage;

/**
 * ディスクの使用量を確認するために、DiskUsageのデータをリストにして取得するクラス。
 */
public class DiskUsageDbReader implements DbReader {

    @Override
    public List readItems(final Context context) {
        List<String> list = new ArrayList<String>();
        Cursor c = context.getContentResolver().query(DiskUsage.URI, null, null, null, null);
        if (c == null) {
            return list;
        }
        // An empty result skips the loop and returns an empty list.
        if (c.moveToFirst()) {
            do {
                Date d = new Date();
                // TIMESTAMP is taken as epoch milliseconds.
                d.setTime(c.getLong(c.getColumnIndex("TIMESTAMP")));
                // Quoted literals keep the slash, space and colon fixed, giving for example "03/05
                // 14:07".
                DateFormat dateFormat = new SimpleDateFormat("MM'/'dd' 'HH':'mm", Locale.getDefault());
                long isdmax = c.getLong(c.getColumnIndex("INTERNALSD_MAX"));
                long isdused = c.getLong(c.getColumnIndex("INTERNALSD_USED"));
                long esdmax = c.getLong(c.getColumnIndex("EXTERNALSD_MAX"));
                long esdused = c.getLong(c.getColumnIndex("EXTERNALSD_USED"));
                int storageStatus = c.getInt(c.getColumnIndex("STORAGE_STATUS"));
                // Uses default-locale grouping, so 1234567 prints as "1,234,567" where the locale
                // groups by comma; the status code goes through the same formatter.
                NumberFormat online = NumberFormat.getNumberInstance();
                list.add(
                        dateFormat.format(d) + "\n"
                        + "  Internal " + online.format(isdused) +  " / " + online.format(isdmax) + "\n"
                        + "  External " + online.format(esdused) +  " / " + online.format(esdmax) + "\n"
                        + "  Status " + online.format(storageStatus)
                );
            } while (c.moveToNext());
        }
        c.close();
        return list;
    }

    @Override
    public void openItem(final Context context, final int position) {
    }
 
    @Override
    public String getTitle() {
        return "ストレージ使用履歴";
    }
}
