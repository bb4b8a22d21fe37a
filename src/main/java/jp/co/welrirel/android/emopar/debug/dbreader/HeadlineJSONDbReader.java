/*
 * Debug screen for the headline database. It shows four fixed action entries followed by one
 * multi-line description of each row in the headline table. openItem acts only on positions 0 to
 * 3: it inserts a single hand-made headline, rebuilds the table from the JSON files in the app's
 * files/headline directory, clears the read flags, or loads test.json from external storage and
 * saves it under a version picked in a dialog. Reads open headline.db directly by path. The
 * rebuild paths go through HeadlineDatabaseHelper's clearHeadlines and saveHeadlines.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Toast;

import app.download4.FileDownloadDatabaseHelper;
import app.download4.HeadlineDatabaseHelper;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.emopar.R;

import org.json.JSONArray;

import app.storage.FileStorage;

public class HeadlineJSONDbReader implements DbReader {
    @Override
    public List readItems(Context context) {
        // The four fixed entries must stay in this order, because openItem dispatches on positions
        // 0 to 3. Database rows start at index 4.
        List items = new ArrayList<Object>();
        items.add("データを偽造する");
        items.add("データを元に戻す");
        items.add("既読をクリアする");
        items.add("JSONを読み込む");
        SQLiteDatabase db;
        try {
            // The database is opened read-only straight from the app data directory. If it cannot
            // be opened, the method returns null rather than an empty list, so callers must handle
            // null.
            db = SQLiteDatabase.openDatabase(context.getApplicationInfo().dataDir + "/databases/headline.db", null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            return null;
        }
        Cursor cursor = db.query("headline", null, null, null, null, null, null);
        if (cursor == null) {
            db.close();
            return null;
        }
        // An empty table still returns the four action entries.
        if (!cursor.moveToFirst()) {
            cursor.close();
            db.close();
            return items;
        }
        do {
            boolean onceOnly = cursor.getInt(cursor.getColumnIndex("show_once")) != 0;
            boolean checked = cursor.getInt(cursor.getColumnIndex("checked")) != 0;
            int targetVersionLow = cursor.getInt(cursor.getColumnIndex("target_low"));
            int targetVersionHigh = cursor.getInt(cursor.getColumnIndex("target_high"));
            int targetOSversionLow = cursor.getInt(cursor.getColumnIndex("target_os_low"));
            int targetOSversionHigh = cursor.getInt(cursor.getColumnIndex("target_os_high"));
            int periodStart = cursor.getInt(cursor.getColumnIndex("period_start"));
            int periodEnd = cursor.getInt(cursor.getColumnIndex("period_end"));
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            String text = cursor.getString(cursor.getColumnIndex("show_text"));
            String action = cursor.getString(cursor.getColumnIndex("action_str"));
            String actionType = cursor.getString(cursor.getColumnIndex("action_type"));
            String targetDevices = cursor.getString(cursor.getColumnIndex("target_devices"));

            String s = "";
            s += "ID:" + id + "\n";
            s += "Text:" + text + "\n";
            s += "Action:" + action + "\n";
            s += "ActionType:" + actionType + "\n";
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPAN);
            // period_start and period_end hold epoch seconds and are converted to milliseconds for
            // Date. A stored -1, meaning "not set" in the add dialog, shows as one second before
            // the epoch in the device time zone.
            s += "period:" + timeFormat.format(new Date(TimeUnit.SECONDS.toMillis(periodStart))) + "～" + timeFormat.format(new Date(TimeUnit.SECONDS.toMillis(periodEnd))) + "\n";
            s += "version:" + targetVersionLow + "～" + targetVersionHigh + "\n";
            s += "OSversion:" + targetOSversionLow + "～" + targetOSversionHigh + "\n";
            s += "showonce:" + onceOnly + "(checked:" + checked + ")";
            // The targetDevices line is added only when the column is neither null nor empty.
            if (targetDevices != null && targetDevices.length() != 0) {
                s += "\ntargetDevices:" + targetDevices;
            }

            items.add(s);
        } while (cursor.moveToNext());
        cursor.close();
        db.close();
        return items;
    }

    @Override
    public void openItem(Context context, int position) {
        // Position 0 opens a form. On OK the form input is checked in this order: action, start
        // time, end time, versions. Each failed check shows a toast and returns before anything is
        // written.
        if (position == 0) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View dialogView = inflater.inflate(R.layout.dialog_add_headline, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setView(dialogView)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String text = ((EditText) dialogView.findViewById(R.id.text)).getText().toString();
                            String action = ((EditText) dialogView.findViewById(R.id.action)).getText().toString();
                            String type = "";
                            // A non-empty action must begin with "http", "search:" or the app
                            // package prefix. An empty action is stored as "" with an empty type.
                            if (!TextUtils.isEmpty(action)) {
                                if (action.startsWith("http") || action.startsWith("search:") || action.startsWith("jp.co.welrirel.android.emopar")) {
                                    if (action.startsWith("jp.co.welrirel.android.emopar")) {
                                        try {
                                            // A package-prefixed action is accepted only if a
                                            // class of that name can be loaded, and it is stored
                                            // as type "activity".
                                            Class.forName(action);
                                            type = "activity";
                                        } catch (ClassNotFoundException e) {
                                            Toast.makeText(context, "指定されたクラスが存在しません", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                    } else if (action.startsWith("search:")) {
                                        // The "search:" prefix is removed. For example,
                                        // "search:weather" is stored as "weather" with type
                                        // "web_search".
                                        action = action.replaceFirst("^search:", "");
                                        type = "web_search";
                                    } else {
                                        type = "url";
                                    }
                                } else {
                                    Toast.makeText(context, "search:で始まる検索ワード/httpで始まるURLか、jp.co.welrirel.android.emoparで始まるActivity名かを入力してください", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            } else {
                                action = "";
                            }
                            // Times use the pattern yyyyMMddHHmm in the default time zone. For
                            // example, "202401010900" becomes epoch seconds cast to int. An empty
                            // field leaves -1.
                            SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmm");
                            int periodStart = -1;
                            String s = ((EditText) dialogView.findViewById(R.id.start_time)).getText().toString();
                            if (!TextUtils.isEmpty(s)) {
                                try {
                                    Date date = f.parse(s);
                                    periodStart = (int) TimeUnit.MILLISECONDS.toSeconds(date.getTime());
                                } catch (ParseException e) {
                                    Toast.makeText(context, "開始時間の形式が不正です", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                            int periodEnd = -1;
                            s = ((EditText) dialogView.findViewById(R.id.end_time)).getText().toString();
                            if (!TextUtils.isEmpty(s)) {
                                try {
                                    Date date = f.parse(s);
                                    periodEnd = (int) TimeUnit.MILLISECONDS.toSeconds(date.getTime());
                                } catch (ParseException e) {
                                    Toast.makeText(context, "終了時間の形式が不正です", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                            int targetLow, targetHigh, targetOsLow, targetOsHight;
                            try {
                                s = ((EditText) dialogView.findViewById(R.id.target_version_low)).getText().toString();
                                // Each empty version field becomes -1. Non-numeric text in any of
                                // the four fields aborts the whole insert.
                                targetLow = TextUtils.isEmpty(s) ? -1 : Integer.parseInt(s);
                                s = ((EditText) dialogView.findViewById(R.id.target_version_high)).getText().toString();
                                targetHigh = TextUtils.isEmpty(s) ? -1 : Integer.parseInt(s);
                                s = ((EditText) dialogView.findViewById(R.id.target_os_version_low)).getText().toString();
                                targetOsLow = TextUtils.isEmpty(s) ? -1 : Integer.parseInt(s);
                                s = ((EditText) dialogView.findViewById(R.id.target_os_version_high)).getText().toString();
                                targetOsHight = TextUtils.isEmpty(s) ? -1 : Integer.parseInt(s);
                            } catch (NumberFormatException e) {
                                Toast.makeText(context, "バージョンの形式が不正です", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            boolean onceOnly = ((CheckBox) dialogView.findViewById(R.id.onceOnly)).isChecked();
                            String targetDevice = ((EditText) dialogView.findViewById(R.id.target_devices)).getText().toString();

                            HeadlineDatabaseHelper headlineDatabaseHelper = HeadlineDatabaseHelper.getInstance(context);
                            // All existing headlines are cleared first, so after OK the table
                            // holds only this one row.
                            headlineDatabaseHelper.clearHeadlines();

                            ContentValues values = new ContentValues();
                            values.put("action_type", type);
                            values.put("action_str", action);
                            values.put("target_low", targetLow);
                            values.put("target_high", targetHigh);
                            values.put("target_os_low", targetOsLow);
                            values.put("target_os_high", targetOsHight);
                            values.put("period_start", periodStart);
                            values.put("period_end", periodEnd);
                            values.put("show_text", text);
                            values.put("show_once", onceOnly);
                            // A new row always starts with checked set to false, so it counts as
                            // unread.
                            values.put("checked", false);
                            values.put("target_devices", targetDevice);

                            // The insert uses a fresh read-write connection opened by path rather
                            // than the helper instance used for clearing.
                            SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getApplicationInfo().dataDir + "/databases/headline.db", null, SQLiteDatabase.OPEN_READWRITE);
                            db.insert("headline", null, values);
                            db.close();
                        }
                    });
            builder.create().show();

        } else if (position == 1) {
            // Position 1 rebuilds the table from every regular file in files/headline. Files that
            // fail to read are logged and skipped. Files whose JSON comes back null are ignored.
            String path = context.getApplicationInfo().dataDir + "/files/headline";
            File dir = new File(path);
            File[] files = dir.listFiles();
            // Even when the directory is missing or unreadable, the table is still cleared,
            // leaving it empty.
            if (files == null) {
                HeadlineDatabaseHelper headlineDatabaseHelper = HeadlineDatabaseHelper.getInstance(context);
                headlineDatabaseHelper.clearHeadlines();
                return;
            }
            HeadlineDatabaseHelper headlineDatabaseHelper = HeadlineDatabaseHelper.getInstance(context);
            headlineDatabaseHelper.clearHeadlines();
            FileStorage fileStorage = new FileStorage(context);
            for (File f : files) {
                if (f.isFile()) {
                    try {
                        JSONArray array = fileStorage.readJsonArray(f.getPath());
                        if (array != null)
                            headlineDatabaseHelper.saveHeadlines(array);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (position == 2) {
            // Position 2 resets every row with checked = 1 to false, so headlines marked as shown
            // become unread again.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getApplicationInfo().dataDir + "/databases/headline.db", null, SQLiteDatabase.OPEN_READWRITE);
            ContentValues values = new ContentValues();
            values.put("checked", false);
            db.update("headline", values, "checked = 1", null);
            db.close();
        } else if (position == 3) {
            // Position 3 does nothing unless test.json exists in the app's external files
            // directory.
            File f = new File(context.getExternalFilesDir(null), "test.json");
            if (f.exists()) {
                FileStorage fileStorage = new FileStorage(context);
                try {
                    JSONArray array = fileStorage.readJsonArray(f.getAbsolutePath());
                    if (array != null) {
                        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.version_numberpicker_dialog, null);
                        NumberPicker numberPicker = layout.findViewById(R.id.number_picker);
                        // The picker range is 1 to 10000, so the saved version is never zero or
                        // negative.
                        numberPicker.setMinValue(1);
                        numberPicker.setMaxValue(10000);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                                .setTitle("headline-jsonのverを指定")
                                .setMessage("保存するverを入力")
                                .setView(layout)
                                .setCancelable(true)
                                .setPositiveButton("OK", (dialogInterface, i) -> saveJsonWithVersion(numberPicker, context, array, dialogInterface, i)
                                );
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Replaces all headlines with the given array. It then records the picked number as the stored
     * version for the "headline-json" download entry. Headlines are written before the version.
     */
    private static void saveJsonWithVersion(NumberPicker numberPicker, Context context, JSONArray jsonArray, DialogInterface dialog, int which) {
        int jsonVer = numberPicker.getValue();
        HeadlineDatabaseHelper headlineDatabaseHelper = HeadlineDatabaseHelper.getInstance(context);
        headlineDatabaseHelper.clearHeadlines();
        headlineDatabaseHelper.saveHeadlines(jsonArray);
        FileDownloadDatabaseHelper fileDownloadDatabaseHelper = new FileDownloadDatabaseHelper(context);
        fileDownloadDatabaseHelper.update("headline-json", jsonVer);
    }

    @Override
    public String getTitle() {
        return "ヘッドラインDLデータ";
    }
}
