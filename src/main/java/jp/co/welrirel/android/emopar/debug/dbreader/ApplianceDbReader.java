/*
 * Lists the 20 newest appliance-link entries as text and, on tap, shows the key-value detail rows
 * for the tapped entry in a dialog. readItems records each row's main_id in mainIds in list order,
 * and openItem looks that id up by the tapped position, so readItems must run before openItem.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import app.util.DateUtils;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.contact.Appliance;

/**
 * 家電連携の情報を取得するクラス。
 */
public class ApplianceDbReader implements DbReader {

    /**
     * Position i holds the main_id of the i-th item appended by readItems.
     */
    private List<Long> mainIds = new ArrayList<Long>();

    @Override
    public List readItems(final Context context) {
        List<String> list = new ArrayList<String>();
        ContentResolver cr = context.getContentResolver();
        int itemLimit = 20;
        // The LIMIT clause rides in the sort order, giving "main_id DESC LIMIT 20": newest ids
        // first, at most 20 rows.
        String sortOrder = "main_id DESC LIMIT " + String.valueOf(itemLimit);
        Cursor c = cr.query(Appliance.URI_APPLIANCE_MAIN, null, null, null, sortOrder);
        if (c == null) {
            return list;
        }
        while (c.moveToNext()) {
            mainIds.add(c.getLong(c.getColumnIndex("main_id")));
            // read_flg 0 shows 未読 (unread); any other value shows 既読 (read).
            list.add(
                    "ID: " + c.getLong(c.getColumnIndex("main_id")) + "\n"
                    + "Behavior: " + c.getString(c.getColumnIndex("behavior")) + "\n"
                    + "Category: " + c.getString(c.getColumnIndex("category")) + "\n"
                    + "Create: " + DateUtils.formatTime(c.getLong(c.getColumnIndex("created_at"))) + "\n"
                    + "Expire: " + DateUtils.formatTime(c.getLong(c.getColumnIndex("expire"))) + "\n"
                    + ((c.getInt(c.getColumnIndex("read_flg")) == 0) ? "未読" : "既読")
            );
        }
        c.close();
        return list;
    }

    @Override
    public void openItem(final Context context, final int position) {
        ContentResolver cr = context.getContentResolver();
        long detailId = mainIds.get(position);
        // The tapped entry's main_id is matched against detail_id in the detail table.
        Cursor c  = cr.query(Appliance.URI_APPLIANCE_DETAIL, null, "detail_id=?", new String[] { String.valueOf(detailId) }, null);
        // Stays empty when no detail rows match or the cursor is null, giving a dialog with an
        // empty message.
        String stringDetail = "";
        if (c != null) {
            while (c.moveToNext()) {
                stringDetail += c.getString(c.getColumnIndex("appliance_key")) + ": "
                                    + c.getString(c.getColumnIndex("appliance_value")) + "\n";
            }
            c.close();
        }
        new AlertDialog.Builder(context)
           .setTitle("詳細")
           .setMessage(stringDetail)
           .setPositiveButton("閉じる", null)
           .create()
           .show();
    }

    @Override
    public String getTitle() {
        return "家電連携";
    }
}
