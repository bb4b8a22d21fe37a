/*
 * Debug view of downloaded files that can also start a scenario download by hand. readItems puts a
 * fixed command entry at position 0, then one "file_id : file_version" line per row of
 * filedownload.db. Tapping position 0 opens a dialog that shows the server target and the current
 * character, with the scenario version prefilled. Pressing download runs saveScenarioVersion,
 * which may lower the stored version and then sends a ServerFile/Debug event carrying the payload.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import app.device2.LorroDorManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.download4.FileDownloadDatabaseHelper;
import app.download4.FileDownloadManager;

import app.download.Settings2;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;

/**
 * ファイルダウンロードの情報一覧を読取るクラス。加えて、手動でのダウンロード実行を促す。
 */
public class FileDownloadDbReader implements DbReader {

    /**
     * Parses the entered number; empty or non-numeric text returns without sending anything. A
     * positive value is lowered by one and written for "scenario-" plus the character id, so
     * entering 5 stores 4 and sends ScenarioVersion 4. A value of 0 or below is sent unchanged
     * with no database write.
     */
    private static void saveScenarioVersion(final EditText versionEdit,
            final Context context,
            final String characterid,
            final Bundle wrapup,
            final DialogInterface dialog,
            final int which) {
        int currentVersion;
        try {
            currentVersion = Integer.valueOf(versionEdit.getText().toString());
        } catch (NumberFormatException numberformatexception) {
            return;
        }
        if (currentVersion > 0) {
            int correctedVersion = currentVersion - 1;
            FileDownloadDatabaseHelper db = new FileDownloadDatabaseHelper(context);
            db.update("scenario-" + characterid, correctedVersion);
            currentVersion = correctedVersion;
        }
        // デバッグとしてダウンロード開始したパラメータ。
        wrapup.putInt("ScenarioVersion", currentVersion);
        LorroDorManager.getInstance(context).sendEvent("ServerFile", "Debug", wrapup);
    }

    /**
     * {@inheritDoc}
     * ファイルダウンロードの履歴をDBから読取る。
     */
    @Override
    public List readItems(final Context context) {

        List<String> list = new ArrayList<String>();

        // Fixed first item; openItem treats position 0 as this command, so database rows start at
        // position 1.
        list.add("ファイルをダウンロードする");

        SQLiteDatabase fileDownloadDatabase;
        try {
            // Opened read-only from the app's databases directory; if it cannot be opened, the
            // list holds only the command item.
            fileDownloadDatabase = SQLiteDatabase.openDatabase(context.getApplicationInfo().dataDir + "/databases/filedownload.db", null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException sqliteexception) {
            return list;
        }

        Cursor cursor = fileDownloadDatabase.rawQuery("SELECT file_id, file_version FROM file_download", null);
        if (cursor == null) {
            return null;
        }

        if (cursor.moveToFirst()) {
            do {
                list.add(
                    cursor.getString(cursor.getColumnIndex("file_id")) + " : " +
                    cursor.getString(cursor.getColumnIndex("file_version"))
                );
            }while (cursor.moveToNext());
        }
        cursor.close();
        fileDownloadDatabase.close();
        return list;
    }

    /**
     * {@inheritDoc}
     * 先頭の項目を選択するとダイアログが開く。
     * ダイアログから手動でダウンロードの開始ができる。
     */
    @Override
    public void openItem(final Context context, final int position) {

        // Every position other than 0 is ignored.
        if (position == 0) {
            // ダウンロード開始したことを示すパラメータを用意する。
            Bundle newPayload = new Bundle();
            String characterId = CharacterRepositoryProvider.getInstance(context).getCurrentPackage();
            newPayload.putString("ActiveCharacter", characterId);
            // The payload carries the active character id and ForceDownload true;
            // saveScenarioVersion adds ScenarioVersion to it later.
            newPayload.putBoolean("ForceDownload", true);
            FileDownloadManager fdManager = FileDownloadManager.getInstance(context);
            // The stored scenario version for this character prefills the edit field.
            int version = fdManager.getVersion("scenario-" + characterId);

            // ダイアログを開く。
            TextView text = new TextView(context);
            // Settings2.isEnabled picks the label 商用 (production) or 検証用 (test).
            String state = "接続先: " + (Settings2.isEnabled() ? "商用" : "検証用");
            text.setText(state + "\nキャラ: " + characterId + "\n取得するシナリオのバージョン");
            EditText version1 = new EditText(context);
            // The number input type limits the keyboard to digits, and saveScenarioVersion still
            // handles empty text.
            version1.setInputType(InputType.TYPE_CLASS_NUMBER);
            version1.setText(String.valueOf(version));
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(text);
            layout.addView(version1);
            layout.setPadding(20, 20, 20, 0);
            new AlertDialog.Builder(context)
            .setView(layout)
            .setTitle("シナリオダウンロード")
            .setPositiveButton(
                    "ダウンロード",
                    (dialog, which) -> saveScenarioVersion(version1, context, characterId, newPayload, dialog, which)
                    )
                    .setNegativeButton("キャンセル", null)
                    .create()
                    .show();
        }
    }

    @Override
    public String getTitle() {
        return "DLファイル";
    }
}
