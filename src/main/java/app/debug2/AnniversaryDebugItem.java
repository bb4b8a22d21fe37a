/*
 * Fakes the "AnniversaryDay" preference string only while a dialog is open. Opening the dialog
 * stores a default name, and SET replaces it with the typed text. The close button and cancelling
 * both write null back to the same key.
 */
package app.debug2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import settings.AppPreferences;

public class AnniversaryDebugItem extends DebugItem {
    public AnniversaryDebugItem(Context context) {
        super(context);
    }

    /**
     * Reads the field only when SET is pressed, so text that is edited but never confirmed leaves
     * the earlier stored value in place.
     */
    private static void saveAnniversaryText(EditText editText, View v) {
        // ここで入力されたテキストを取得する
        final String data = editText.getText().toString();

        // APPプリファレンスに登録
        AppPreferences.getInstance().putString("AnniversaryDay", data);
    }

    /**
     * 閉じるボタン押下時
     */
    private static void clearAnniversaryKey(DialogInterface dialog, int which) {
        // AppPreferencesの無効化
        AppPreferences.getInstance().putString("AnniversaryDay", null);
    }

    /**
     * キャンセル時
     */
    private static void clearAnniversaryKeyOnCancel(DialogInterface dialog) {
        // AppPreferencesの無効化
        AppPreferences.getInstance().putString("AnniversaryDay", null);
    }

    @Override
    public String getTitle() {
        return "今日は何の日";
    }

    @Override
    public String getKey() {
        return "Anniversary";
    }

    /**
     * 今日は何の日を表示します。
     * テキストで日付名を登録してください。
     */
    @Override
    public void showDialog() {
        TextView textView = new TextView(getContext());
        EditText editText = new EditText(getContext());
        // The field starts with the same text that showDialog stores at the end, so the visible
        // text and the stored value agree until the user edits and presses SET.
        editText.setText("新茶の日");
        Button button = new Button(getContext());
        button.setText("SET");
        button.setOnClickListener(v -> saveAnniversaryText(editText, v));

        String alertMessage = "※このダイアログを開いている間だけ\"今日は何の日\"をごまかします\n一度発話すると優先度が落ちるのでダイアログを閉じて下さい";
        textView.setText(alertMessage);
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(editText);
        linearLayout.addView(button);
        linearLayout.addView(textView);
        linearLayout.setPadding(20, 20, 20, 20);

        // The positive button and the cancel listener (back key or touching outside) both end the
        // override by writing null. Both are needed: the button alone would leave the name set
        // after a cancel.
        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setTitle("今日は何の日")
                .setView(linearLayout)
                .setPositiveButton("閉じる",
                        (DialogInterface dialog, int keyCode) -> clearAnniversaryKey(dialog, keyCode))
                .setOnCancelListener(dialog -> clearAnniversaryKeyOnCancel(dialog))
                .create();

        alertDialog.show();

        // This is written right after show() rather than on SET, so the override is active as soon
        // as the dialog appears, even if SET is never pressed.
        AppPreferences.getInstance().putString("AnniversaryDay", "新茶の日");
    }
}
