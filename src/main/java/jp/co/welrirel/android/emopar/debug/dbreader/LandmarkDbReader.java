/*
 * Shows the version records and several landmark data tables from content providers as a debug
 * list. readItems builds the display list and, in parallel, the uris list, so each position maps
 * to one table URI. openItem queries that URI and shows the column names and the first rows in a
 * plain list dialog.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.co.welrirel.android.environment.db.contact.DbVersion;
import jp.co.welrirel.android.environment.db.contact.landmark.Genres;
import jp.co.welrirel.android.environment.db.contact.landmark.IpcAddr;
import jp.co.welrirel.android.environment.db.contact.landmark.IpcCityCode;
import jp.co.welrirel.android.environment.db.contact.landmark.IpcPrefCode;
import jp.co.welrirel.android.environment.db.contact.landmark.Spots;
import jp.co.welrirel.android.environment.db.contact.landmark.Stations;
import jp.co.welrirel.android.environment.db.contact.landmark.SubGenres;

/**
 * iPCやJTB情報等が格納されたデータテーブルにアクセスして一覧表示する
 *
 */
public class LandmarkDbReader implements DbReader {

    /**
     * openItemの時にitemに対応したtableにアクセスするためのuriリスト
     */
    private List uris = new ArrayList<Uri>();

    /**
     * バージョン情報テーブルからバージョン情報を引っ張り出す
     */
    private String getVersionInfo(Context context, String target) {
        // Looks up the version row whose COMPANYID equals target. If no row matches, or the cursor
        // is null, the result stays "---". Otherwise it becomes, for example, "Version 3, update
        // <date>", with the date formatted in the default locale pattern.
        Cursor cursor = context.getContentResolver().query(DbVersion.getUri(context), null, "COMPANYID =? ", new String[]{target}, null);
        String versionStr = "---";
        if (cursor == null) {
            return versionStr;
        }
        if (cursor.moveToFirst()) {
            versionStr = "Version " + cursor.getString(cursor.getColumnIndex("VERSION"));
            versionStr += ", update " + new SimpleDateFormat().format(new Date(cursor.getLong(cursor.getColumnIndex("TIMESTAMP"))));
        }
        cursor.close();
        return versionStr;
    }

    /**
     * リストに挟めるuriを登録する
     */
    private String registerUri(Context context, String name, Uri uri) {
        // Keeps uris aligned with the display list: each call adds exactly one URI and returns the
        // name the caller adds as an item.
        uris.add(uri);
        return (name);
    }

    @Override
    public List readItems(Context context) {
        uris.clear();
        List items = new ArrayList();
        // Version records are looked up under company ids "0" and "1".
        String iPC_Version = getVersionInfo(context, "0");
        String JTB_Version = getVersionInfo(context, "1");
        items.add("iPC : " + iPC_Version + "\n" + "JTB : " + JTB_Version);
        // The combined version line at position 0 maps to the version table itself. This is added
        // directly because that item is not built through registerUri.
        uris.add(DbVersion.getUri(context));
        items.add(registerUri(context, "住所データ", IpcAddr.getUri(context)));
        items.add(registerUri(context, "市区町村コード", IpcCityCode.getUri(context)));
        items.add(registerUri(context, "県コード", IpcPrefCode.getUri(context)));
        items.add(registerUri(context, "ジャンル(iPC)", Genres.getUri(context)));
        items.add(registerUri(context, "サブジャンル(iPC)", SubGenres.getUri(context)));
        items.add(registerUri(context, "コンビニ・ファミレス等", Spots.getUri(context)));
        items.add(registerUri(context, "駅", Stations.getUri(context)));
        return (items);
    }

    @Override
    public void openItem(Context context, int position) {
        // The position must be one produced by the latest readItems, otherwise get throws.
        Uri searchuri = (Uri) uris.get(position);
        Cursor cursor = context.getContentResolver().query(searchuri, null, null, null, null);
        if (cursor == null) {
            return;
        }
        List data = new ArrayList<String>();
        final int MAX_ITEM = 103;
        // The first two dialog lines are the total row count and the column names, so the row data
        // starts at the third line.
        data.add(cursor.getCount() + "件");
        data.add(Arrays.toString(cursor.getColumnNames()));
        if (cursor.moveToFirst()) {
            boolean next = true;
            do {
                int cols = cursor.getColumnCount();
                StringBuilder str = new StringBuilder();
                for (int i = 0; i < cols; i++) {
                    // Every column is read as a string; null values show as "null".
                    str.append(cursor.getString(i));
                    if (i != cols - 1) {
                        str.append(",");
                    }
                }
                data.add(str.toString());
                // Stops when the list reaches 103 lines. After the two header lines that leaves at
                // most 101 data rows, although the count line still reports the full total.
                next = (data.size() < MAX_ITEM && cursor.moveToNext());
            } while (next);
        }
        cursor.close();
        // Passing a null listener means tapping a line does nothing beyond the dialog's default
        // behaviour.
        new AlertDialog.Builder(context).setItems((String[]) data.toArray(new String[data.size()]), null).create().show();
    }

    @Override
    public String getTitle() {
        return "iPC/JTBコンテンツ";
    }
}
