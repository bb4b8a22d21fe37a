/*
 * Reads every row from the Anniversary provider and turns each into a four-line text: the date,
 * then labeled lines for the day's event, flower and flower meaning. Tapping an item does nothing.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.contact.Anniversary;

/**
 * 記念日情報の一覧を読み取るクラス。
 */
public class AnniversaryDbReader implements DbReader {

    @Override
    public List readItems(final Context context) {
        List <String> list = new ArrayList<String>();
        Cursor c = context.getContentResolver().query(Anniversary.URI, null, null, null, null);
        // A null cursor from the resolver yields an empty list instead of failing.
        if (c == null) {
            return list;
        }
        // moveToFirst is false on an empty result, so no rows means an empty list.
        if (c.moveToFirst()) {
            do {
                list.add(
                        c.getString(c.getColumnIndex("DATE")) + "\n"
                                + "今日は何の日 : " + c.getString(c.getColumnIndex("MEM_NAME")) + "\n"
                                + "今日の花 : " + c.getString(c.getColumnIndex("F_NAME")) + "\n"
                                + "花言葉 : " + c.getString(c.getColumnIndex("F_WORD"))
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
        return "今日は何の日・今日の花";
    }
}
