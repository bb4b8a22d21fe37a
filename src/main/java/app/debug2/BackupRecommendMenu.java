/*
 * Debug dialog that overrides the stored "NoBackupDays" preference for a short time. showDialog
 * reads the current value and lets the user pick a day count from a spinner. onSetClicked writes
 * the chosen count and raises the store's speech priority to HIGH. When the dialog is dismissed,
 * saveBackupDays writes the value read at open time back, so the override only lasts while the
 * dialog is shown.
 */
package app.debug2;

import app.model.SpeechPriority;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import settings.AppPreferences;

/**
 * バックアップしていない日数デバッグダイアログ。
 *
 */
public class BackupRecommendMenu extends DebugItem {

    /**
     * Day counts offered by the spinner. onSetClicked casts the selected item back to int, so
     * every entry must stay an Integer.
     */
    private Integer[] dayOptions = {3, 7, 14, 30, 90, 180, 365};
    /**
     * Set by showDialog and read by onSetClicked, so the Set button only works after showDialog
     * has built the spinner.
     */
    private Spinner spinner;


    public BackupRecommendMenu(Context context) {
        super(context);
    }


    @Override
    public String getTitle() {
        return "バックアップしていない日数";
    }

    @Override
    public String getKey() {
        return "BackupRecommend";
    }

    @Override
    public void showDialog() {
        final AppPreferences ap = AppPreferences.getInstance();
        // Value before any override, or -1 when the key is absent. It is captured here so the
        // dismiss listener can restore it.
        int backup = ap.getInt("NoBackupDays", -1);

        ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(
                getContext(),
                android.R.layout.simple_spinner_item,
                dayOptions
        );

        spinner = new Spinner(getContext());
        spinner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        spinner.setAdapter(adapter);

        TextView messageView = new TextView(getContext());
        messageView.setText(
                "※このダイアログを開いている間だけ有効です" + "\n" +
                        "一度発話すると優先度が落ちるのでダイアログを閉じて下さい"
        );

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(spinner);
        layout.addView(messageView);
        layout.setPadding(20, 20, 20, 20);

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle("バックアップしていない日数を選択")
                .setView(layout)
                .setPositiveButton("セット", null) // onClickListenerは表示後に後付けするのでnull
                .setNegativeButton("閉じる", null)
                .setOnDismissListener(dialogInterface -> saveBackupDays(backup, dialogInterface))
                .create();

        // The positive button's listener is attached after show() because getButton only returns
        // the button once the dialog is shown. Setting it directly on the button also keeps the
        // dialog open after Set is pressed.
        dialog.show();

        // セットボタンを押した時の動作
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this::onSetClicked);
    }


    private void onSetClicked(View view) {
        final AppPreferences ap = AppPreferences.getInstance();
        final int selectedDays = (int) spinner.getSelectedItem();

        // 設定保存
        ap.putInt("NoBackupDays", selectedDays);

        getStore().setPriority(SpeechPriority.HIGH);

        Toast.makeText(getContext(),
                "バックアップしていない日数を" + selectedDays + "日に設定しました" + "\n" +
                        "このダイアログを開いている時だけ有効です",
                Toast.LENGTH_SHORT
        ).show();
    }


    /**
     * ダイアログを閉じるときに設定を保存
     *
     * @param backup 保存する値
     * @param dialogInterface dialogInterface
     */
    private static void saveBackupDays(int backup, DialogInterface dialogInterface) {
        final AppPreferences ap = AppPreferences.getInstance();
        // Writes back the value captured when the dialog opened, including -1 when the key did not
        // exist before.
        ap.putInt("NoBackupDays", backup);
    }
}
