/*
 * Debug dialog that overrides today's flower while it is open. It shows a notice, writes a flower
 * and its word to preferences, and on close or cancel writes null over the two override keys. The
 * FlowerData key is set here but this dialog never clears it.
 */
package app.debug2;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import settings.AppPreferences;

/**
 * 今日の花のデバッグダイアログ
 */
public class TodayFlowerDialog extends DebugItem {
    public TodayFlowerDialog(Context context) {
        super(context);
    }

    @Override
    public String getTitle() {
        return "今日の花";
    }

    @Override
    public String getKey() {
        return "TodayFlower";
    }

    @Override
    public void showDialog() {
        final AppPreferences prefs = AppPreferences.getInstance();
        final TextView textView = new TextView(getContext());
        textView.setText("※このダイアログを開いている間だけ\"今日の花\"をごまかします\n" +
                "一度発話すると優先度が落ちるのでダイアログを閉じて下さい");
        final LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(textView);
        linearLayout.setPadding(20, 20, 20, 20);

        new AlertDialog.Builder(getContext())
                .setTitle("今日の花")
                .setView(linearLayout)
                .setPositiveButton("閉じる", (dialog, which) -> {
                    prefs.putString("degugTodayFlower", null);
                    prefs.putString("degugTodayFlowerWord", null);
                })
                .setOnCancelListener(dialog -> {
                    prefs.putString("degugTodayFlower", null);
                    prefs.putString("degugTodayFlowerWord", null);
                })
                .create()
                .show();

        // 花言葉のデータをセット
        // ダミーの花言葉データを設定
        prefs.putString("FlowerData", "ひまわり");
        // These writes come after show(), which does not block, so they run before the user can
        // close the dialog and trigger its clear handlers.
        prefs.putString("degugTodayFlower", "ひまわり");
        prefs.putString("degugTodayFlowerWord", "私はあなただけを見つめる");
    }
}
