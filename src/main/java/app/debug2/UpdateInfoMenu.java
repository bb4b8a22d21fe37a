/*
 * Debug dialog that overrides the "DebugKeyUpdateVersionCode" preference while it is open. The
 * text field starts at the installed version code from getVersionCode. Every edit that parses as
 * an int is written straight to preferences. The close button and cancel both reset the key to 0.
 */
package app.debug2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import settings.AppPreferences;

/**
 * アップデート情報デバッグダイアログ。
 *
 */
public class UpdateInfoMenu extends DebugItem {

    public UpdateInfoMenu(Context context) {
        super(context);
    }


    /**
     * Reads versionCode of this app's own package; returns 0 when the package info cannot be
     * found.
     */
    public static int getVersionCode(Context c) {
        PackageManager pm = c.getPackageManager();
        int ver = 0;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(c.getPackageName(), 0);
            ver = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return ver;
    }


    @Override
    public String getTitle() {
        return "アップデート";
    }

    @Override
    public String getKey() {
        return "UpdateInfo";
    }

    @Override
    public void showDialog() {
        EditText verNo = new EditText(getContext());
        // The initial text is set before the watcher is added, so the prefilled value alone writes
        // nothing to preferences.
        verNo.setText(String.valueOf(getVersionCode(getContext())));
        verNo.setInputType(InputType.TYPE_CLASS_NUMBER);
        verNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final AppPreferences ap = AppPreferences.getInstance();
                try {
                    // Parses in base 10 on every change, so typing 123 writes 1, then 12, then
                    // 123. Empty text or a number beyond int range throws, and the last written
                    // value stays.
                    ap.putInt("DebugKeyUpdateVersionCode", Integer.parseInt(s.toString(), 10));
                } catch (NumberFormatException ex) {
                    // 数値でない入力は無視する
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        TextView messageView = new TextView(getContext());
        messageView.setText(
                "※このダイアログを開いている間だけVersionCodeが書き換わります" + "\n" +
                        "一度発話すると優先度が落ちるのでダイアログを閉じて下さい"
        );

        // 画面作成
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(verNo);
        layout.addView(messageView);
        layout.setPadding(20, 20, 0, 20);

        new AlertDialog.Builder(getContext())
                .setTitle("バージョンコードを入力")
                .setView(layout)
                .setPositiveButton("閉じる", (dialogInterface, i) -> resetVersionCode(dialogInterface, i))
                .setOnCancelListener(dialogInterface -> resetVersionCodeOnCancel(dialogInterface))
                .create()
                .show();
    }


    /**
     * The close button and cancel both write 0. Without either handler, that way of leaving would
     * keep the typed code in place.
     */
    private static void resetVersionCode(DialogInterface dialogInterface, int i) {
        AppPreferences.getInstance().putInt("DebugKeyUpdateVersionCode", 0);
    }

    private static void resetVersionCodeOnCancel(DialogInterface dialogInterface) {
        AppPreferences.getInstance().putInt("DebugKeyUpdateVersionCode", 0);
    }
}
