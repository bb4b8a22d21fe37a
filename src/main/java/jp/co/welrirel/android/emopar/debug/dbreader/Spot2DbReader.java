/*
 * Shows tourist spot and SAPA data per prefecture. readItems asks the update-status table which
 * prefectures have data and builds two entries for each, one per kind, labelled with the
 * prefecture name and last update date. The entries are kept in the spots field, so openItem must
 * follow a readItems call, and its position indexes that same list. Opening an entry queries the
 * spot table for that prefecture and kind, then shows the results in a scrolling list dialog
 * headed by a count row.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import app.citycode.CityCodeExplorer;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.android.environment.db.contact.Spot2;

public class Spot2DbReader implements DbReader {

    /**
     * Parallel to the labels returned by readItems: index i here is the entry behind row i.
     */
    private ArrayList spots;

    private ArrayList querySpots(Context context) {
        Cursor cur = context.getContentResolver().query(Spot2.URI_UPDATE_STATUS, null, null, null, null);
        ArrayList spots = new ArrayList();
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        // Each status row yields a SPOT entry and then a SAPA entry, so with two prefectures the
        // list is SPOT, SAPA, SPOT, SAPA.
        while(cur.moveToNext()) {
            String prefecture = cur.getString(cur.getColumnIndex("prefCode"));
            String name = CityCodeExplorer.getInstance(context).getPrefectureNameByCode(prefecture);
            long timestamp = cur.getLong(cur.getColumnIndex("last_update_timestamp"));
            String date = format.format(timestamp);
            SpotEntry entry = new SpotEntry(prefecture, "SPOT", name + ": スポット (" + date + ")");
            spots.add(entry);
            entry = new SpotEntry(prefecture, "SAPA", name + ": SAPA (" + date + ")");
            spots.add(entry);
        }
        cur.close();
        return spots;
    }

    private void showListDialog(Context context, ArrayList<String> list, String title) {
        // The adapter subclass enlarges the text size and row height of each TextView row and
        // passes any other view through unchanged.
        ArrayAdapter adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_activated_1, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (v instanceof TextView) {
                    // 文字サイズと行の高さを変更する
                    TextView row = (TextView) v;
                    row.setTextSize(16);
                    row.setMinimumHeight(96);
                    return row;
                } else {
                    return v;
                }
            }
        };

        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setView(listView);
        // The OK button has no listener and only dismisses the dialog.
        builder.setPositiveButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private class SpotEntry {
        /**
         * Prefecture code used as the city_code prefix in openItem.
         */
        String prefCode;
        /**
         * Either SPOT or SAPA, matched against the kind column.
         */
        String kind;
        String label;

        SpotEntry(String prefCode, String kind, String label) {
            this.prefCode = prefCode;
            this.kind = kind;
            this.label = label;
        }
    }

    @Override
    public List readItems(Context context) {
        List label_list = new ArrayList();
        spots = querySpots(context);
        for (Iterator cursor = spots.iterator(); cursor.hasNext(); )
        {
            SpotEntry entry = (SpotEntry) cursor.next();
            label_list.add(entry.label);
        }
        return label_list;
    }

    @Override
    public void openItem(Context context, int position) {
        SpotEntry entry = (SpotEntry) spots.get(position);
        Cursor baseCursor = context.getContentResolver().query(Spot2.URI_SPOT, null,
            "city_code like ? AND kind=?", new String[] { entry.prefCode + "%", entry.kind }, null);
        if (baseCursor == null) {
            return;
        }
        ArrayList list = new ArrayList<String>();
        // The first row is the match count, so spot rows begin at index 1.
        list.add(baseCursor.getCount() + "件");
        while (baseCursor.moveToNext()) {
            String name = baseCursor.getString(baseCursor.getColumnIndex("name"));
            double latitude = baseCursor.getDouble(baseCursor.getColumnIndex("latitude"));
            double longitude = baseCursor.getDouble(baseCursor.getColumnIndex("longitude"));
            String genre = baseCursor.getString(baseCursor.getColumnIndex("genre"));
            String provider = baseCursor.getString(baseCursor.getColumnIndex("provider"));
            String s = name + " (" + latitude + "," + longitude + ")";
            s += "\nジャンル:[" + genre + "]";
            s += "\n情報元:" + provider;
            list.add(s);
        }
        baseCursor.close();
        showListDialog(context, list, entry.label);
    }

    @Override
    public String getTitle() {
        return "観光スポット／SAPA";
    }
}
